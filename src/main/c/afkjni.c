/*
 * afkjni: the word list behind com.soltenix.AFKWordLib.WordListNative.
 * nativeInitArray keeps the words of a sorted word asset (one word a line); the latest call
 * replaces them. nativeLookup tells whether a word is in the list, nativeBoggleSearch whether
 * some word starts with the given letters. Both compare in lower case.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static char *text = NULL;
static char **words = NULL;
static int count = 0;

JNIEXPORT void JNICALL Java_com_soltenix_AFKWordLib_WordListNative_nativeInitArray(
        JNIEnv *env, jobject self, jbyteArray array, jstring name)
{
    jsize len = (*env)->GetArrayLength(env, array);
    free(text);
    free(words);
    text = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, len, (jbyte *) text);
    text[len] = '\0';

    int lines = 1;
    for (jsize i = 0; i < len; i++) {
        if (text[i] == '\n') lines++;
    }
    words = malloc(sizeof(char *) * lines);
    count = 0;
    char *p = text;
    while (*p) {
        char *end = strchr(p, '\n');
        if (end) *end = '\0';
        size_t n = strlen(p);
        if (n > 0 && p[n - 1] == '\r') p[--n] = '\0';
        if (n > 0) words[count++] = p;
        if (!end) break;
        p = end + 1;
    }
}

/* index of the first word not below key */
static int lowerBound(const char *key)
{
    int lo = 0, hi = count;
    while (lo < hi) {
        int mid = (lo + hi) / 2;
        if (strcmp(words[mid], key) < 0) lo = mid + 1; else hi = mid;
    }
    return lo;
}

static char *lowerCopy(JNIEnv *env, jstring s)
{
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    for (char *c = copy; *c; c++) *c = (char) tolower((unsigned char) *c);
    return copy;
}

JNIEXPORT jboolean JNICALL Java_com_soltenix_AFKWordLib_WordListNative_nativeLookup(
        JNIEnv *env, jobject self, jstring word)
{
    char *key = lowerCopy(env, word);
    int i = lowerBound(key);
    jboolean found = i < count && strcmp(words[i], key) == 0;
    free(key);
    return found;
}

JNIEXPORT jboolean JNICALL Java_com_soltenix_AFKWordLib_WordListNative_nativeBoggleSearch(
        JNIEnv *env, jobject self, jstring prefix)
{
    char *key = lowerCopy(env, prefix);
    int i = lowerBound(key);
    jboolean found = i < count && strncmp(words[i], key, strlen(key)) == 0;
    free(key);
    return found;
}
