#!/bin/bash
# Removes Timer from /opt/Timer/. Installed there as Uninstall.sh.
rm -rf /opt/Timer
echo "Timer uninstalled"
