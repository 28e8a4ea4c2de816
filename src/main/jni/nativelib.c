/*
 * libnativelib: the native side of ru.pelrevel.swpgen.NativeLib.
 * sendBytesToUnixSocket connects to a local stream socket, sends the bytes and closes it.
 * A name that begins with '@' is an abstract socket name. A socket that is not there is silent.
 */
#include <jni.h>
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT void JNICALL
Java_ru_pelrevel_swpgen_NativeLib_sendBytesToUnixSocket(JNIEnv *env, jclass cls,
        jstring socketpath, jbyteArray buffer, jint buflen)
{
    struct sockaddr_un addr;
    const char *path;
    size_t len;
    int fd;

    path = (*env)->GetStringUTFChars(env, socketpath, NULL);
    if (path == NULL)
        return;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    len = strlen(path);
    if (len >= sizeof(addr.sun_path))
        len = sizeof(addr.sun_path) - 1;
    memcpy(addr.sun_path, path, len);
    (*env)->ReleaseStringUTFChars(env, socketpath, path);
    if (addr.sun_path[0] == '@') // abstract name: it starts with a zero byte
        addr.sun_path[0] = 0;

    fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd < 0)
        return;
    if (connect(fd, (struct sockaddr *) &addr, offsetof(struct sockaddr_un, sun_path) + len) == 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
        jint sent = 0;
        while (bytes != NULL && sent < buflen) {
            ssize_t n = send(fd, bytes + sent, buflen - sent, MSG_NOSIGNAL);
            if (n <= 0)
                break;
            sent += n;
        }
        if (bytes != NULL)
            (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    }
    close(fd);
}
