/*
 * Reads, once at construction, the hardware address of the network interface bound to the local
 * host address. It keeps the address as text, which setMac can override.
 */
package com.drametia.atom.comm.util;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class MacManager {
	public static MacManager instance;
	private String mac;

	public static MacManager getInstance() {
		if (instance == null) {
			instance = new MacManager();
		}
		return instance;
	}

	public MacManager() {
		readMac();
	}

	private void readMac() {
		if (mac != null) {
			return;
		}
		try {

			InetAddress thisIP = InetAddress.getLocalHost();
			NetworkInterface nif = NetworkInterface.getByInetAddress(thisIP);
			// No matching interface, no hardware address or any exception leaves mac null.
			if (nif == null) {
				return;
			}
			byte[] macByte = nif.getHardwareAddress();
			if (macByte != null) {
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < macByte.length; i++) {
					// The mask turns a signed byte into 0–255, and there is no zero padding, so
					// bytes 0x0A and 0x1B give "A-1B".
					builder.append(Integer.toHexString((0x000000ff & macByte[i])).toUpperCase())
							.append(i < macByte.length - 1 ? "-" : "");
				}
				mac = builder.toString();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		// 重置Mac地址
		this.mac = mac;
	}

}
