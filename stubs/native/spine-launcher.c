/* Stand-in for the launcher's native library: the machine id for Launcher.zeroFill, and Launcher.free. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <unistd.h>

#define BLOCK_SIZE 2048
#define BASE 3   /* byte 259 holds the offset the id's bytes are read from */
#define MARK 100 /* byte 267 holds the index of the byte that marks the buffer filled */

static unsigned long long machine_id(void) {
	char text[17] = {0};
	FILE *file = fopen("/etc/machine-id", "r");
	if (file) {
		if (fread(text, 1, 16, file) != 16) text[0] = 0;
		fclose(file);
	}
	if (text[0]) return strtoull(text, NULL, 16);
	return (unsigned long long)gethostid();
}

/* Clears the buffer, then writes the id at the offsets the launcher reads and marks the buffer filled. */
JNIEXPORT jlong JNICALL Java_com_esotericsoftware_spine_editor_launcher_Launcher_zeroFill(JNIEnv *env, jobject self, jlong dest,
	jobject buffer) {
	unsigned char *bytes = (*env)->GetDirectBufferAddress(env, buffer);
	jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
	static const int offsets[8] = {269, 403, 288, 277, 323, 453, 399, 327}; /* bits 0 to 63, 8 at a time */
	unsigned long long id = machine_id();
	if (bytes == NULL || capacity < BASE + 454) return 0;
	memset(bytes, 0, capacity);
	bytes[259] = BASE;
	bytes[267] = MARK;
	bytes[MARK] = 101;
	for (int i = 0; i < 8; i++)
		bytes[BASE + offsets[i]] = (unsigned char)(id >> (i * 8));
	return (jlong)id;
}

/* Frees a native block the launcher was given, if any, and answers the size of one. */
JNIEXPORT jlong JNICALL Java_com_esotericsoftware_spine_editor_launcher_Launcher_free(JNIEnv *env, jobject self, jlong address) {
	if (address != 0) free((void *)(intptr_t)address);
	return BLOCK_SIZE;
}
