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

static unsigned get2(const unsigned char *p)
{
	return (p[0] << 8) | p[1];
}

static unsigned get4(const unsigned char *p)
{
	return ((unsigned)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

/* Hands bytes [from, to) of the page to the callback unless they are all zero; false once Java threw. */
static int fragment(JNIEnv *env, jobject target, jmethodID cb, const unsigned char *page, unsigned from, unsigned to)
{
	unsigned i = from;
	while (i < to && page[i] == 0)
		i++;
	if (i >= to)
		return 1;
	jbyteArray a = (*env)->NewByteArray(env, to - from);
	if (a == NULL)
		return 0;
	(*env)->SetByteArrayRegion(env, a, 0, to - from, (const jbyte *)page + from);
	(*env)->CallVoidMethod(env, target, cb, a);
	(*env)->DeleteLocalRef(env, a);
	return !(*env)->ExceptionCheck(env);
}

/*
 * Scans the plain SQLite file at dbPath for deleted content: the free pages of the freelist, and
 * in each b-tree page its freeblocks and the unallocated gap between the cell pointer array and
 * the cell content. Each fragment's bytes go to target.cbName (signature cbSig, "([B)V").
 */
JNIEXPORT void JNICALL Java_PDB_genericRecovery(JNIEnv *env, jclass cls, jobject target, jstring dbPath, jstring cbName, jstring cbSig)
{
	const char *path = (*env)->GetStringUTFChars(env, dbPath, NULL);
	const char *name = (*env)->GetStringUTFChars(env, cbName, NULL);
	const char *sig = (*env)->GetStringUTFChars(env, cbSig, NULL);
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
	FILE *f = cb ? fopen(path, "rb") : NULL;
	unsigned char hdr[100];
	unsigned char *page = NULL, *isFree = NULL;
	if (f == NULL || fread(hdr, 1, 100, f) != 100 || memcmp(hdr, "SQLite format 3", 16) != 0)
		goto done;
	unsigned pageSize = get2(hdr + 16) == 1 ? 65536 : get2(hdr + 16);
	if (pageSize < 512 || (pageSize & (pageSize - 1)))
		goto done;
	fseek(f, 0, SEEK_END);
	unsigned npages = ftell(f) / pageSize;
	page = malloc(pageSize);
	isFree = calloc(npages + 1, 1);
	if (page == NULL || isFree == NULL)
		goto done;
	#define READPAGE(n) (fseek(f, (long)((n) - 1) * pageSize, SEEK_SET) == 0 && fread(page, 1, pageSize, f) == pageSize)

	/* The freelist: trunk pages list leaf pages; a leaf is all old content, a trunk after its list. */
	unsigned trunk = get4(hdr + 32), left = get4(hdr + 36);
	while (trunk >= 2 && trunk <= npages && !isFree[trunk] && left > 0) {
		isFree[trunk] = 1;
		left--;
		if (!READPAGE(trunk))
			break;
		unsigned next = get4(page), n = get4(page + 4);
		if (n > (pageSize - 8) / 4)
			n = (pageSize - 8) / 4;
		unsigned leaves[n ? n : 1];
		for (unsigned i = 0; i < n; i++)
			leaves[i] = get4(page + 8 + 4 * i);
		if (!fragment(env, target, cb, page, 8 + 4 * n, pageSize))
			goto done;
		for (unsigned i = 0; i < n && left > 0; i++) {
			unsigned leaf = leaves[i];
			if (leaf < 2 || leaf > npages || isFree[leaf])
				continue;
			isFree[leaf] = 1;
			left--;
			if (READPAGE(leaf) && !fragment(env, target, cb, page, 0, pageSize))
				goto done;
		}
		trunk = next;
	}

	/* The b-tree pages: their freeblocks (each starting with next offset and size) and the gap. */
	for (unsigned pg = 1; pg <= npages; pg++) {
		if (isFree[pg] || !READPAGE(pg))
			continue;
		unsigned h = pg == 1 ? 100 : 0, type = page[h];
		if (type != 2 && type != 5 && type != 10 && type != 13)
			continue;
		unsigned cells = get2(page + h + 3), content = get2(page + h + 5);
		unsigned gapStart = h + (type < 10 ? 12 : 8) + 2 * cells;
		if (content == 0)
			content = 65536;
		if (gapStart < content && content <= pageSize && !fragment(env, target, cb, page, gapStart, content))
			goto done;
		unsigned fb = get2(page + h + 1), prev = 0;
		while (fb > prev && fb + 4 <= pageSize) {
			unsigned size = get2(page + fb + 2);
			if (size < 4 || fb + size > pageSize)
				break;
			if (!fragment(env, target, cb, page, fb + 4, fb + size))
				goto done;
			prev = fb;
			fb = get2(page + fb);
		}
	}
done:
	if (f)
		fclose(f);
	free(page);
	free(isFree);
	(*env)->ReleaseStringUTFChars(env, dbPath, path);
	(*env)->ReleaseStringUTFChars(env, cbName, name);
	(*env)->ReleaseStringUTFChars(env, cbSig, sig);
}
