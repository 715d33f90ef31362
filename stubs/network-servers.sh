#!/bin/bash
# Starts and stops the real Debian servers behind the network sources, on 127.0.0.1, for the start
# and the tests; not production code, and no server code of its own.
#   network-servers.sh DIR start [smb PORT] [webdav HTTP_PORT HTTPS_PORT] [upnp PORT]
#   network-servers.sh DIR stop
# DIR gets the media (H.264 + AAC clips made with ffmpeg), each server's config, state, logs and pid.
# The servers' own user (nobody) reads the media and the WebDAV passwords: when it cannot enter DIR,
# they lie in a folder under /tmp, and DIR/media links to its media.
#   smb     smbd: share "public" for guests, share "private" for user viewer, password secret
#           (a user of nss_wrapper's passwd file, so the host's users stay untouched).
#   webdav  apache2 + mod_dav over DIR/media: http for anyone; https with a test CA (DIR/ca.pem,
#           DIR/trust.jks for -Djavax.net.ssl.trustStore), where /private/ asks for viewer/secret.
#   upnp    minidlna over DIR/media/public and DIR/media/many (45 clips), bound to 127.0.0.1 by
#           loopback-bind.c, so it answers M-SEARCH sent to 127.0.0.1:1900 (-Dssdp.address=127.0.0.1).
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
action=$2
shift 2
shared=$dir
if [ -L "$dir/media" ]; then shared=$(dirname "$(readlink -f "$dir/media")")
elif ! runuser -u nobody -- test -x "$dir"; then
    shared=$(mktemp -d /tmp/syvolix-servers.XXXXXX) && chmod 755 "$shared" && mkdir "$shared/media"
    rm -rf "$dir/media" && ln -s "$shared/media" "$dir/media"
fi
media=$shared/media

# Stops the daemons of the given pid files and waits until each has exited (or is a zombie).
stop() {
    local id
    for pid in "$@"; do
        [ -s "$pid" ] || continue
        id=$(cat "$pid")
        rm -f "$pid"
        kill "$id" 2>/dev/null || continue
        for _ in $(seq 50); do grep -qs '^[0-9]* (.*) [^Z]' "/proc/$id/stat" || break; sleep 0.1; done
    done
}

wait_port() {
    for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return; sleep 0.1; done
    echo "nothing listens on 127.0.0.1:$1" >&2
    exit 1
}

media() {
    [ -f "$media/many/clip45.mp4" ] && return
    mkdir -p "$media/public/Folder" "$media/private" "$media/many"
    ffmpeg -loglevel error -y -f lavfi -i testsrc=size=160x90:rate=15 -f lavfi -i sine=frequency=440:sample_rate=44100 -t 2 \
        -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 15 -b:v 60k -c:a aac -b:a 32k -ac 1 -movflags +faststart "$media/clip.mp4"
    for name in public/a.mp4 public/b.mp4 public/Folder/c.mp4 private/d.mp4; do cp "$media/clip.mp4" "$media/$name"; done
    for i in $(seq -w 1 45); do ln -f "$media/clip.mp4" "$media/many/clip$i.mp4"; done
    chmod -R a+rX "$media"
}

smb() {
    local s=$dir/smb
    stop "$s/run/smbd.pid"
    mkdir -p "$s/private" "$s/run" "$s/lock" "$s/state" "$s/cache"
    printf 'root:x:0:0::/:/bin/false\nnobody:x:65534:65534::/:/bin/false\nviewer:x:1500:1500::/:/bin/false\n' > "$s/passwd"
    printf 'root:x:0:\nnogroup:x:65534:\nviewer:x:1500:\n' > "$s/group"
    cat > "$s/smb.conf" <<EOF
[global]
server role = standalone server
smb ports = $1
interfaces = lo
bind interfaces only = yes
disable netbios = yes
server min protocol = SMB2_02
private dir = $s/private
lock directory = $s/lock
state directory = $s/state
cache directory = $s/cache
pid directory = $s/run
ncalrpc dir = $s/run/ncalrpc
log file = $s/log.%m
passdb backend = tdbsam
map to guest = Bad User
guest account = nobody
load printers = no
printcap name = /dev/null
[public]
path = $media/public
guest ok = yes
read only = yes
[private]
path = $media/private
valid users = viewer
read only = yes
EOF
    export LD_PRELOAD=$(ls /usr/lib/*/libnss_wrapper.so | head -1) NSS_WRAPPER_PASSWD=$s/passwd NSS_WRAPPER_GROUP=$s/group
    printf 'secret\nsecret\n' | smbpasswd -c "$s/smb.conf" -s -a viewer >/dev/null
    smbd -D -s "$s/smb.conf"
    unset LD_PRELOAD
    wait_port "$1"
}

webdav() {
    local d=$dir/dav
    stop "$d/httpd.pid"
    mkdir -p "$d"
    if [ ! -f "$dir/trust.jks" ]; then
        openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=SYVOLIX test CA" -keyout "$dir/ca.key" -out "$dir/ca.pem" 2>/dev/null
        openssl req -newkey rsa:2048 -nodes -subj "/CN=127.0.0.1" -keyout "$d/server.key" -out "$d/server.csr" 2>/dev/null
        printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\n' > "$d/server.ext"
        openssl x509 -req -days 3650 -in "$d/server.csr" -CA "$dir/ca.pem" -CAkey "$dir/ca.key" -CAcreateserial -extfile "$d/server.ext" -out "$d/server.pem" 2>/dev/null
        keytool -importcert -noprompt -storetype JKS -alias syvolix-test-ca -file "$dir/ca.pem" -keystore "$dir/trust.jks" -storepass changeit >/dev/null
    fi
    printf 'viewer:%s\n' "$(openssl passwd -apr1 secret)" > "$shared/htpasswd"
    chmod a+r "$shared/htpasswd"
    cat > "$d/httpd.conf" <<EOF
ServerRoot /usr/lib/apache2
ServerName 127.0.0.1
PidFile $d/httpd.pid
DefaultRuntimeDir $d
Mutex file:$d default
ErrorLog $d/error.log
User nobody
Group nogroup
LoadModule mpm_event_module modules/mod_mpm_event.so
LoadModule authz_core_module modules/mod_authz_core.so
LoadModule authn_core_module modules/mod_authn_core.so
LoadModule authn_file_module modules/mod_authn_file.so
LoadModule authz_user_module modules/mod_authz_user.so
LoadModule auth_basic_module modules/mod_auth_basic.so
LoadModule mime_module modules/mod_mime.so
LoadModule dav_module modules/mod_dav.so
LoadModule dav_fs_module modules/mod_dav_fs.so
LoadModule ssl_module modules/mod_ssl.so
TypesConfig /etc/mime.types
Listen 127.0.0.1:$1
Listen 127.0.0.1:$2 https
DocumentRoot $media
<Directory $media>
    DAV On
    Require all granted
</Directory>
<Directory $media/private>
    AuthType Basic
    AuthName "SYVOLIX test"
    AuthUserFile $shared/htpasswd
    Require valid-user
</Directory>
<VirtualHost 127.0.0.1:$2>
    SSLEngine on
    SSLCertificateFile $d/server.pem
    SSLCertificateKeyFile $d/server.key
</VirtualHost>
EOF
    apache2 -f "$d/httpd.conf" -k start
    wait_port "$1"
    wait_port "$2"
}

upnp() {
    local u=$dir/dlna
    stop "$u/minidlna.pid"
    rm -rf "$u"
    mkdir -p "$u/db"
    cat > "$u/minidlna.conf" <<EOF
port=$1
network_interface=lo
media_dir=V,$media/public
media_dir=V,$media/many
root_container=B
db_dir=$u/db
log_dir=$u
friendly_name=SYVOLIX test media
inotify=no
EOF
    gcc -shared -fPIC -o "$u/loopback-bind.so" "$(dirname "$0")/loopback-bind.c" -ldl
    LD_PRELOAD=$u/loopback-bind.so minidlnad -S -f "$u/minidlna.conf" -P "$u/minidlna.pid" > "$u/out.log" 2>&1 &
    wait_port "$1"
    for _ in $(seq 100); do grep -q "Finished parsing playlists" "$u/minidlna.log" 2>/dev/null && return; sleep 0.1; done
    echo "minidlna did not finish scanning" >&2
    exit 1
}

if [ "$action" = stop ]; then stop "$dir/smb/run/smbd.pid" "$dir/dav/httpd.pid" "$dir/dlna/minidlna.pid"; exit 0; fi
media
while [ $# -gt 0 ]; do
    case $1 in
        smb) smb "$2"; shift 2;;
        webdav) webdav "$2" "$3"; shift 3;;
        upnp) upnp "$2"; shift 2;;
        *) echo "unknown server $1" >&2; exit 2;;
    esac
done
