#!/bin/bash
# Installs Timer into /opt/Timer/ from the unpacked package folder that holds this script.
# The installer runs it with the argument TRUE.
set -e
cd "$(dirname "$0")"
INSTALLATION_PATH=/opt/Timer
rm -rf "$INSTALLATION_PATH"
mkdir -p "$INSTALLATION_PATH"
cp -r Jars Images Sounds "$INSTALLATION_PATH/"
cp "Uninstall on Linux.sh" "$INSTALLATION_PATH/Uninstall.sh"
for launcher in "Timer.sh" "Timer with console.sh"; do
  printf '#!/bin/bash\ncd %s\nexec java -jar Jars/timer-*.jar "$@"\n' "$INSTALLATION_PATH" > "$INSTALLATION_PATH/$launcher"
done
chmod 755 "$INSTALLATION_PATH"/*.sh
echo "Timer installed in $INSTALLATION_PATH"
