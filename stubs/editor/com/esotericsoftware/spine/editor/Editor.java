// Stand-in for the editor that the launcher downloads and starts: prints the arguments it was given.
package com.esotericsoftware.spine.editor;

public class Editor {
	public static void main (String[] args) {
		System.out.println("Editor started with " + args.length + " arguments: " + String.join(" ", args));
	}
}
