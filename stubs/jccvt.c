/*
 * Stand-in for the game's native library (libjccvt), which can't be had here. It is not the game:
 * java2system(START) answers with USER_LCD_SIZE for its own W x H frame, and
 * java2msg(SYS_HANDLE_EVENT, type, x, y) draws a plain frame with a marker at x, y and hands it on
 * with GRP_FLUSH_LCD. Every call it gets is printed as one line on stderr, and also appended to the
 * file that JCCVT_LOG names, when that is set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define W			240
#define H			320
#define BACKGROUND	0x001F	/* RGB565 blue */
#define MARKER		0xFFE0	/* RGB565 yellow */

static jshort frame[W * H];

static void say(const char *line)
{
	static FILE *log = NULL;
	const char *path = getenv("JCCVT_LOG");

	fprintf(stderr, "jccvt: %s\n", line);
	if (log == NULL && path != NULL)
		log = fopen(path, "a");
	if (log != NULL) {
		fprintf(log, "%s\n", line);
		fflush(log);
	}
}

JNIEXPORT jint JNICALL Java_com_jc_jccvt_java2system(JNIEnv *env, jclass cls, jint msg)
{
	char line[64];

	snprintf(line, sizeof line, "java2system(%d)", msg);
	say(line);
	if (msg == 0)	/* JCCVT_SYS_START: tell Java the frame size (JCCVT_USER_LCD_SIZE) */
		(*env)->CallStaticIntMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "c2javaint", "(IIII)I"), 103, W, H, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jc_jccvt_java2msg(JNIEnv *env, jclass cls, jint msg, jint p1, jint p2, jint p3)
{
	char line[64];
	jshortArray arr;
	int x, y;

	snprintf(line, sizeof line, "java2msg(%d, %d, %d, %d)", msg, p1, p2, p3);
	say(line);
	if (msg != 5)	/* JCCVT_SYS_HANDLE_EVENT */
		return 0;
	for (x = 0; x < W * H; x++)
		frame[x] = BACKGROUND;
	for (y = p3 - 4; y <= p3 + 4; y++)
		for (x = p2 - 4; x <= p2 + 4; x++)
			if (x >= 0 && x < W && y >= 0 && y < H)
				frame[y * W + x] = (jshort)MARKER;
	arr = (*env)->NewShortArray(env, W * H);
	(*env)->SetShortArrayRegion(env, arr, 0, W * H, frame);
	/* JCCVT_GRP_FLUSH_LCD */
	(*env)->CallStaticIntMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "c2javashorts", "(I[S)I"), 31, arr);
	(*env)->DeleteLocalRef(env, arr);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jc_jccvt_java2c(JNIEnv *env, jclass cls, jint msg, jbyteArray arr, jint size)
{
	char line[1024];
	jbyte *bytes = (*env)->GetByteArrayElements(env, arr, NULL);

	/* JCCVT_KNL_GET_RESOURCE hands on a file's bytes; the other payloads are text */
	if (msg == 16)
		snprintf(line, sizeof line, "java2c(%d, %d bytes)", msg, size);
	else
		snprintf(line, sizeof line, "java2c(%d, \"%.*s\")", msg, size, (char *)bytes);
	(*env)->ReleaseByteArrayElements(env, arr, bytes, JNI_ABORT);
	say(line);
	return 0;
}
