// Stand-in for the resource-protection runtime's stream: passes the bytes through unchanged.
package io.resource;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ResourceInputStream extends FilterInputStream {
	public ResourceInputStream (InputStream input) {
		super(input);
	}
}
