/*
 * Downloads a web page on a background thread and stores the IPv4 address read from it in
 * controller.publicIp. getPublicIp starts it, and any failure leaves publicIp null.
 */
package ru.valvatro.namp.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

final class IpLookupTask implements Runnable
{
	final NetworkInterfaces controller;

	IpLookupTask(NetworkInterfaces controller)
	{
		this.controller = controller;
	}

	@Override
	public final void run() {
		String ip = null;
		BufferedReader streamReader = null;
		try {
			URL ipUrl = new URL("http://myip.by/");
			InputStream ipStream = ipUrl.openStream();
			streamReader = new BufferedReader(new InputStreamReader(ipStream ));
			StringBuilder ipStringBuilder = new StringBuilder(); 
			char[] charBuffer = new char[1024];

			// Reads the whole body in chunks of up to 1024 chars.
			while(true) {
				int result = streamReader.read(charBuffer);
				if ( result == -1 )
					break;
				ipStringBuilder.append(charBuffer, 0, result);
			}
			// The address is the text of the "whois" link on the page
			int ipPrefixPos = ipStringBuilder.indexOf("\">whois ");
			int ipSuffixPos = ipStringBuilder.indexOf("</a>", ipPrefixPos);

			String ipCandidate = ipStringBuilder.substring(ipPrefixPos+8, ipSuffixPos);
			if (ipCandidate.split("\\.").length == 4) ip = ipCandidate;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (streamReader != null) try {
				streamReader.close();
			} catch (Exception e) { e.printStackTrace(); }
		}
		// Assigned even when ip is null, replacing an earlier result.
		this.controller.publicIp = ip;
	}
}
