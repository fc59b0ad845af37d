/*
 * Stand-in for CDT, which no registry here serves: a 32-bit address, with the members this
 * project calls.
 */
package org.eclipse.cdt.utils;

/**
 * A 32-bit code address.
 */
public class Addr32 {

	private final long fAddress;

	/**
	 * Creates an address.
	 *
	 * @param address
	 *            the address value
	 */
	public Addr32(long address) {
		fAddress = address;
	}

	/**
	 * Returns the address in hexadecimal with a {@code 0x} prefix.
	 *
	 * @return the address as hexadecimal string
	 */
	public String toHexAddressString() {
		return "0x" + Long.toHexString(fAddress);
	}
}
