#!/bin/bash
# Stand-in for the desktop's file manager: these machines have none. Registered by
# register-folder-opener.sh as the default handler for folders, it shows which folder it was
# asked to open, and writes it to ${TMPDIR:-/tmp}/opened-folders.txt.
echo "Opening folder: $1"
echo "$1" >> "${TMPDIR:-/tmp}/opened-folders.txt"
