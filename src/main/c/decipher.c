/*
 * The native helpers that PDB loads as "decipher".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/wait.h>

/* The per-user application-data folder: $APPDATA when set, else $HOME/.config. */
JNIEXPORT jstring JNICALL Java_PDB_getAppDir(JNIEnv *env, jclass cls)
{
	char path[4096];
	const char *appdata = getenv("APPDATA");
	const char *home = getenv("HOME");
	if (appdata && *appdata)
		snprintf(path, sizeof path, "%s", appdata);
	else
		snprintf(path, sizeof path, "%s/.config", home ? home : "");
	size_t n = strlen(path);
	while (n > 1 && path[n - 1] == '/')
		path[--n] = 0;
	return (*env)->NewStringUTF(env, path);
}

/* Sends the process's standard output and error, the JVM's and the native code's, to file. */
JNIEXPORT void JNICALL Java_PDB_remapOut(JNIEnv *env, jclass cls, jstring file)
{
	const char *name = (*env)->GetStringUTFChars(env, file, NULL);
	int fd = open(name, O_WRONLY | O_CREAT | O_APPEND, 0644);
	(*env)->ReleaseStringUTFChars(env, file, name);
	if (fd < 0)
		return;
	fflush(stdout);
	fflush(stderr);
	dup2(fd, STDOUT_FILENO);
	dup2(fd, STDERR_FILENO);
	close(fd);
}

JNIEXPORT void JNICALL Java_PDB_flushOut(JNIEnv *env, jclass cls)
{
	fflush(stdout);
	fflush(stderr);
}

/* Writes one still frame of the video to outPath through ffmpeg; false when that fails. */
JNIEXPORT jboolean JNICALL Java_PDB_nativeGenerateVideoThumb(JNIEnv *env, jclass cls, jstring video, jstring out)
{
	const char *in = (*env)->GetStringUTFChars(env, video, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, out, NULL);
	int ok = 0;
	pid_t pid = fork();
	if (pid == 0) {
		int devnull = open("/dev/null", O_RDWR);
		dup2(devnull, STDIN_FILENO);
		dup2(devnull, STDOUT_FILENO);
		dup2(devnull, STDERR_FILENO);
		execlp("ffmpeg", "ffmpeg", "-y", "-loglevel", "error", "-i", in, "-frames:v", "1", "-f", "image2", dst, (char *)NULL);
		_exit(127);
	}
	if (pid > 0) {
		int status;
		struct stat st;
		if (waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) == 0
				&& stat(dst, &st) == 0 && st.st_size > 0)
			ok = 1;
	}
	(*env)->ReleaseStringUTFChars(env, video, in);
	(*env)->ReleaseStringUTFChars(env, out, dst);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_PDB_genericRecovery(JNIEnv *env, jclass cls, jobject target, jstring dbPath, jstring cbName, jstring cbSig)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"), "issue 6");
}
