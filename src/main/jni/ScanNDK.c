/*
 * Native LAN scan behind YBChannel.getYBServerOnline: from the phone's own address it tries a TCP
 * connect to every host .1 to .254 of that /24 on Constants.YBPORT, all at once and non-blocking,
 * waits about a second, and returns in ascending order the addresses that accepted.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define HOSTS 254
#define WAIT_MS 1000

static long nowMs(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

JNIEXPORT jobjectArray JNICALL
Java_com_galdator_youtubeboard_ybnetwork_YBChannel_getYBServerOnline(JNIEnv *env, jobject thiz, jstring mask)
{
    jclass constants = (*env)->FindClass(env, "com/galdator/youtubeboard/util/Constants");
    jint port = (*env)->GetStaticIntField(env, constants,
            (*env)->GetStaticFieldID(env, constants, "YBPORT", "I"));

    const char *ip = (*env)->GetStringUTFChars(env, mask, NULL);
    struct in_addr own;
    int valid = inet_pton(AF_INET, ip, &own) == 1;
    (*env)->ReleaseStringUTFChars(env, mask, ip);

    uint32_t net = ntohl(own.s_addr) & 0xFFFFFF00u;
    char accepted[HOSTS + 1] = {0};
    struct pollfd pfd[HOSTS];
    int host[HOSTS];
    int n = 0;

    for (int h = 1; valid && h <= HOSTS; h++) {
        int s = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK, 0);
        if (s < 0)
            continue;
        struct sockaddr_in addr = {0};
        addr.sin_family = AF_INET;
        addr.sin_port = htons((uint16_t) port);
        addr.sin_addr.s_addr = htonl(net | (uint32_t) h);
        if (connect(s, (struct sockaddr *) &addr, sizeof addr) == 0) {
            accepted[h] = 1;
            close(s);
        } else if (errno == EINPROGRESS) {
            pfd[n].fd = s;
            pfd[n].events = POLLOUT;
            host[n++] = h;
        } else {
            close(s);
        }
    }

    long deadline = nowMs() + WAIT_MS;
    int pending = n;
    while (pending > 0) {
        long left = deadline - nowMs();
        if (left <= 0)
            break;
        int r = poll(pfd, n, (int) left);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            break;
        for (int i = 0; i < n; i++) {
            if (pfd[i].fd < 0 || pfd[i].revents == 0)
                continue;
            int err = 0;
            socklen_t len = sizeof err;
            if (getsockopt(pfd[i].fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
                accepted[host[i]] = 1;
            close(pfd[i].fd);
            pfd[i].fd = -1;
            pending--;
        }
    }
    for (int i = 0; i < n; i++)
        if (pfd[i].fd >= 0)
            close(pfd[i].fd);

    int count = 0;
    for (int h = 1; h <= HOSTS; h++)
        count += accepted[h];

    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int h = 1, k = 0; h <= HOSTS; h++) {
        if (!accepted[h])
            continue;
        uint32_t a = net | (uint32_t) h;
        char text[16];
        snprintf(text, sizeof text, "%u.%u.%u.%u", a >> 24, (a >> 16) & 255, (a >> 8) & 255, a & 255);
        jstring s = (*env)->NewStringUTF(env, text);
        (*env)->SetObjectArrayElement(env, result, k++, s);
        (*env)->DeleteLocalRef(env, s);
    }
    return result;
}
