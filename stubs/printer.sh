#!/usr/bin/env bash
# Stand-in for the user's printers: Debian's CUPS with a duplex A4 queue "Office" (the default, output in /tmp/Office.ps)
# and a "Virtual_PDF" Letter queue, both printing to a file device. What was printed: lpstat -W completed -o,
# /var/log/cups/page_log.
set -e
command -v cupsd lpr >/dev/null || (apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q cups cups-bsd)
grep -q '^FileDevice Yes' /etc/cups/cups-files.conf || echo 'FileDevice Yes' >> /etc/cups/cups-files.conf
sed -i 's/^PageLogFormat$/PageLogFormat %p %j %T %P %C %{job-name} %{sides}/' /etc/cups/cupsd.conf
pkill -x cupsd && sleep 1 || true
cupsd
until lpstat -r >/dev/null 2>&1; do sleep 1; done
lpadmin -p Office -E -v file:///tmp/Office.ps -m drv:///sample.drv/generic.ppd -o Option1=True -o PageSize=A4
lpadmin -p Virtual_PDF -E -v file:///dev/null -m drv:///sample.drv/generic.ppd
lpadmin -d Office
