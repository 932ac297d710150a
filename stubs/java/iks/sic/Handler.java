// Stand-in for the resource-protection runtime's URL handler: a "sic:" URL opens the URL it wraps, bytes unchanged.
package iks.sic;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	@Override
	protected URLConnection openConnection (URL url) throws IOException {
		return new URL(url.toExternalForm().substring("sic:".length())).openConnection();
	}
}
