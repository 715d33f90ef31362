/*
 * Preloaded into minidlna by network-servers.sh, not production code: every IPv4 socket it binds
 * is bound to 127.0.0.1, so its HTTP port listens on this machine only and its SSDP socket, which
 * minidlna binds to the group 239.255.255.250 on Linux, takes unicast M-SEARCH sent to
 * 127.0.0.1:1900 (the player's ssdp.address setting) and answers it.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <netinet/in.h>
#include <sys/socket.h>

int bind(int fd, const struct sockaddr *address, socklen_t length) {
    static int (*real)(int, const struct sockaddr *, socklen_t);
    struct sockaddr_in loopback;
    if (!real) real = (int (*)(int, const struct sockaddr *, socklen_t)) dlsym(RTLD_NEXT, "bind");
    if (address->sa_family == AF_INET && length >= sizeof loopback) {
        loopback = *(const struct sockaddr_in *) address;
        loopback.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        address = (const struct sockaddr *) &loopback;
    }
    return real(fd, address, length);
}
