// Stand-in for the resource-protection runtime's stream: passes the bytes through unchanged.
package iks.sic;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SicInputStream extends FilterInputStream {
	public SicInputStream (InputStream input) {
		super(input);
	}
}
