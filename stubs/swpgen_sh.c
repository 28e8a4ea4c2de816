/*
 * Stand-in for swpgen_sh, the transmitter binary that the app ships as lib_swpgen_sh.so. The real
 * one drives the phone's audio and is not rebuilt here. This one binds the abstract socket name
 * ru.pelrevel.swpgen.rx.in (it exits with 1 when the name is taken), appends "swpgen_sh up" and
 * then each zero-terminated command that arrives as a line to the file that SWPGEN_SH_LOG names,
 * and ends on ru.pelrevel.swpgen.exit or when its standard input closes.
 */
#include <poll.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#define SOCKET_NAME "ru.pelrevel.swpgen.rx.in"
#define EXIT_CMD "ru.pelrevel.swpgen.exit"

static void log_line(const char *line)
{
    const char *path = getenv("SWPGEN_SH_LOG");
    FILE *f;

    if (path == NULL || (f = fopen(path, "a")) == NULL)
        return;
    fprintf(f, "%s\n", line);
    fclose(f);
}

int main(void)
{
    struct sockaddr_un addr;
    struct pollfd fds[2];
    char buf[4096];
    size_t len, i;
    ssize_t n;
    int srv, c;

    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    memcpy(addr.sun_path + 1, SOCKET_NAME, strlen(SOCKET_NAME));
    srv = socket(AF_UNIX, SOCK_STREAM, 0);
    if (srv < 0 || bind(srv, (struct sockaddr *) &addr,
            offsetof(struct sockaddr_un, sun_path) + 1 + strlen(SOCKET_NAME)) < 0
            || listen(srv, 8) < 0) {
        perror("swpgen_sh");
        return 1;
    }
    log_line("swpgen_sh up");

    fds[0].fd = 0;
    fds[0].events = POLLIN;
    fds[1].fd = srv;
    fds[1].events = POLLIN;
    for (;;) {
        if (poll(fds, 2, -1) < 0)
            continue;
        if (fds[0].revents && read(0, buf, sizeof(buf)) <= 0)
            return 0; // standard input closed: the app that started us is gone
        if (!(fds[1].revents & POLLIN) || (c = accept(srv, NULL, NULL)) < 0)
            continue;
        len = 0;
        while (len < sizeof(buf) - 1 && (n = read(c, buf + len, sizeof(buf) - 1 - len)) > 0)
            len += n;
        close(c);
        buf[len] = 0;
        for (i = 0; i < len; i += strlen(buf + i) + 1) {
            if (buf[i] == 0)
                continue;
            log_line(buf + i);
            if (strcmp(buf + i, EXIT_CMD) == 0)
                return 0;
        }
    }
}
