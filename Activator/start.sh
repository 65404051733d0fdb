#!/bin/sh
# Starts Apache Felix with the bundle, after `mvn -B package`. The host's class path holds the
# javax.usb API and the stand-ins (stubs/), whose packages the framework exports to the bundle.
# Java options given as arguments come last and win, for example:
#   sh Activator/start.sh -Dinstallpath=/my/install -Dusb.reader=0c27:3bfa
here=$(cd "$(dirname "$0")" && pwd)
exec java -Dinstallpath="$here/install" \
	-Dorg.osgi.framework.system.packages.extra=javax.usb,javax.usb.event,javax.usb.util,jp.co.ricoh.dsdk.osgi.service.comManager,jp.co.ricoh.dsdk.service.util \
	-Dorg.osgi.framework.storage="$here/target/felix-cache" -Dorg.osgi.framework.storage.clean=onFirstInit \
	-Dfelix.auto.start.1="file:$here/target/activator.jar" \
	"$@" -cp "$here/target/host/*" org.apache.felix.main.Main
