/*
 * Checks whether a host's IPv4 address falls inside any of a set of CIDR ranges given as one
 * comma- or space-separated string. The constructor turns each entry into a netmask and masked
 * network pair. performCheck resolves the host, admits loopback addresses, and compares the
 * address under each mask. toLong packs four address bytes into an unsigned 32-bit value held in a
 * long.
 */
package com.dalnorex.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPAccessFilter {

	public IPAccessFilter(String allowedAddresses)
			throws ServletException, UnknownHostException {
		
		log.debug("parsing address filter: {}", allowedAddresses);
		String [] parts = allowedAddresses.split("[ ,]+");

		if (parts == null || parts.length == 0)
			log.warn("access filter defined incorrectly: {}", allowedAddresses);

		for (String part : parts){
			Matcher matcher = cidrRe.matcher(part);
			if (matcher.matches()) {

				String networkPart = matcher.group(1);
				String cidrPart = matcher.group(2);

				long netmask = 0;	
				// Without a suffix the entry is a single host, /32.
				int cidr = cidrPart == null ? 32 : Integer.parseInt(cidrPart);

				// Sets the top cidr bits: /24 gives 0xFFFFFF00 and /0 gives 0, which matches every
				// address; a value above 32 sets all bits, like /32.
				for (int pos =0; pos < 32; pos++)
					if (pos >= (32-cidr))
						netmask |= 1L << pos;

				long network = netmask & toLong(InetAddress.getByName(networkPart));

				log.debug("CIDR network: {}, netmask: {}", Long.toHexString(network), Long.toHexString(netmask));

				ranges.add(new long[]{netmask, network});
			}else
				log.warn("access filter defined incorrectly: {}", part);
		}
	}

	public boolean performCheck(String host) throws UnknownHostException {

		InetAddress inetAddr = InetAddress.getByName(host);
		
		// This runs before the ranges, so loopback passes even when no range was parsed.
		if (inetAddr.isLoopbackAddress()){
			log.debug("loopback addresses are enabled by default for debugging purposes");
			return true;
		}

		// The ranges are IPv4 only, so any other address fails the check.
		if (inetAddr.getAddress().length != 4)
			return false;

		for (long [] range : ranges)
			if (range[1] == (toLong(inetAddr) & range[0]))
				return true;

		return false;
	}

	static long toLong(InetAddress inetAddr) {
		
		byte[] data = inetAddr.getAddress();

		long accum = 0;
		int shiftBy=0;
		for (int idx=3; shiftBy<32; --idx, shiftBy+=8)
			accum |= (long)(data[idx] & 0xff) << shiftBy;

		return accum;
	}

	public static void main(String [] args) throws UnknownHostException, ServletException {
		System.out.println(new IPAccessFilter("203.0.113.0/24").performCheck("203.0.113.10"));
		System.out.println(new IPAccessFilter("203.0.113.0/28, 203.0.113.0/24").performCheck("203.0.113.100"));
	}

	/**
	 * Each entry is {netmask, network}.
	 */
	private final List<long[]> ranges = new ArrayList<long[]>();
	/**
	 * The whole part must match: digits and dots, optionally followed by a one- or two-digit
	 * prefix length.
	 */
	private static final Pattern cidrRe = Pattern.compile("((?:\\d|\\.)+)(?:/(\\d{1,2}))?");
	private static final Logger log = LoggerFactory.getLogger(IPAccessFilter.class);
}
