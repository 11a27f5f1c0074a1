#!/bin/sh
# Starts Debian's chromium for Selenium RC's *googlechrome launcher (the autotest commands' browser
# setting "autotest.browser: *googlechrome scripts/chromium-rc.sh"). RC passes its own flags (the
# profile directory, --proxy-server pointing at the RC server, the start URL); this adds headless
# mode for a machine without a display, and makes loopback requests go through RC's proxy too
# (chromium bypasses proxies for loopback unless told otherwise). Empty arguments, which RC passes
# for flags it leaves unset, are dropped. CHROMIUM names another chromium binary.
CHROMIUM="${CHROMIUM:-/usr/bin/chromium}"
for arg in "$@"; do
    shift
    if [ -n "$arg" ]; then
        set -- "$@" "$arg"
    fi
done
exec "$CHROMIUM" --headless --no-sandbox --disable-gpu --disable-dev-shm-usage \
    '--proxy-bypass-list=<-loopback>' "$@"
