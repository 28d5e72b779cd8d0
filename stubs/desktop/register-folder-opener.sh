#!/bin/bash
# Registers open-folder.sh, the stand-in for the desktop's file manager, as the user's default
# handler for folders, which java.awt.Desktop reaches through GTK on Linux.
set -e
here=$(cd "$(dirname "$0")" && pwd)
applications="${XDG_DATA_HOME:-$HOME/.local/share}/applications"
mkdir -p "$applications" "${XDG_CONFIG_HOME:-$HOME/.config}"
cat > "$applications/open-folder-stand-in.desktop" <<EOS
[Desktop Entry]
Type=Application
Name=Open folder (stand-in)
Exec="$here/open-folder.sh" %f
MimeType=inode/directory;
NoDisplay=true
EOS
printf '[Default Applications]\ninode/directory=open-folder-stand-in.desktop\n' > "${XDG_CONFIG_HOME:-$HOME/.config}/mimeapps.list"
