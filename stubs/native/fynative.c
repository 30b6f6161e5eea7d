/*
 * Stand-in for the SDK's native library (libfynative.so): FYNativeHelper's password and au
 * cipher. A small reversible cipher: the text's bytes XOR a fixed key, written as uppercase hex.
 * encryptAu(plain) gives the hex; decryptPwd(hex) gives the plain text back.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

static const char KEY[] = "beltanex-fynative";

static jstring cipher(JNIEnv *env, jstring in, int decrypt) {
    const char *src = (*env)->GetStringUTFChars(env, in, NULL);
    size_t len = strlen(src);
    size_t keylen = sizeof(KEY) - 1;
    size_t outlen = decrypt ? len / 2 : len * 2;
    char *out = malloc(outlen + 1);
    static const char HEX[] = "0123456789ABCDEF";
    for (size_t i = 0; i < (decrypt ? outlen : len); i++) {
        if (decrypt) {
            unsigned int byte;
            sscanf(src + 2 * i, "%2x", &byte);
            out[i] = (char) (byte ^ (unsigned char) KEY[i % keylen]);
        } else {
            unsigned char byte = (unsigned char) src[i] ^ (unsigned char) KEY[i % keylen];
            out[2 * i] = HEX[byte >> 4];
            out[2 * i + 1] = HEX[byte & 0xf];
        }
    }
    out[outlen] = 0;
    (*env)->ReleaseStringUTFChars(env, in, src);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_beltanex_sdk_FYNativeHelper_decryptPwd(JNIEnv *env, jclass cls, jstring str) {
    return cipher(env, str, 1);
}

JNIEXPORT jstring JNICALL Java_com_beltanex_sdk_FYNativeHelper_encryptAu(JNIEnv *env, jclass cls, jstring str) {
    return cipher(env, str, 0);
}
