#!/bin/sh
# Stand-in for the monitored server's start script, run from working/ by the watchdog's restart.
# It records that it ran and with what argument, then starts a stand-in web listener on
# am.webserver.port whose process line holds the working directory's path.
cd "$(dirname "$0")/working" || exit 1
echo "$(date) : startApplicationsManager.sh $*" >> ../logs/startApplicationsManager.log
PORT=$(sed -n 's/^am.webserver.port=//p' ../conf/AMServer.properties)
nohup python3 -m http.server "$PORT" --directory "$PWD" >> ../logs/web.log 2>&1 &
