/*
 * Decides whether a network is there by walking the network interfaces. It returns at the first
 * interface that is up and not loopback.
 */
package com.dralerio.marshmellosong;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * The network as the machine's interfaces show it: available when a non-loopback interface is up.
 */
public final class NetworkState {

	private NetworkState() {
	}

	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
		}
		// No interfaces, a null enumeration or a SocketException all count as no network.
		return false;
	}

	/**
	 * Downloads need nothing more than an available network.
	 */
	public static boolean allowsDownload() {
		return isAvailable();
	}
}
