/*
 * Checks that computer name, MAC address, IP address and operating system name can all be read and
 * returns a newline-separated list of the ones that cannot. Each getter catches its own exception
 * and returns null, so a failure is reported as a missing item and never thrown.
 */
package com.drametia.mole.project.projectoperate;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * 本机软硬件信息（投标文件中记录），检查能否取得各项信息
 */
public class RYJXXHelper {

	private RYJXXHelper() {
	}

	/**
	 * 取不到的软硬件信息项
	 * 
	 * @return 各项名称，每行一个；都能取得时为空串
	 */
	public static String hasHardwareInfoEmpty() {
		List<String> empties = new ArrayList<String>();
		// Items are added in a fixed order, so two missing items give e.g. "计算机名称\nIP地址" with no
		// trailing newline.
		if (isEmpty(getComputerName())) {
			empties.add("计算机名称");
		}
		if (isEmpty(getMacAddress())) {
			empties.add("网卡MAC地址");
		}
		if (isEmpty(getIpAddress())) {
			empties.add("IP地址");
		}
		if (isEmpty(System.getProperty("os.name"))) {
			empties.add("操作系统");
		}
		StringBuilder sb = new StringBuilder();
		for (String empty : empties) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(empty);
		}
		return sb.toString();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return null;
		}
	}

	static String getIpAddress() {
		try {
			InetAddress address = InetAddress.getLocalHost();
			// A local host that resolves to a loopback address counts as having no IP address.
			return address.isLoopbackAddress() ? null : address.getHostAddress();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 第一个非回环、已启用网卡的 MAC 地址，如 "00-1A-2B-3C-4D-5E"
	 */
	static String getMacAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				// Skips loopback, down and virtual interfaces; the first remaining interface with
				// a hardware address is the one used.
				if (ni.isLoopback() || !ni.isUp() || ni.isVirtual()) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++) {
					if (i > 0) {
						sb.append('-');
					}
					// For a Byte, %02X prints the unsigned value, so -1 becomes "FF" and bytes
					// {0x00, 0x1A} give "00-1A".
					sb.append(String.format("%02X", mac[i]));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
