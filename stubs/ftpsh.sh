#!/bin/sh
# Stand-in for the provider's FTP upload: the command that ftpsh of conf/system.properties names and
# boruiMMS's SmsNotifyService runs as `ftpsh <zip name> <folder>`. The provider's FTP server cannot be
# had here, so this copies <folder>/<zip name> into a local folder that stands for its inbox
# (FTP_INBOX, data/ftp_inbox of the folder it runs in by default) and prints the FTP completion line
# only when the copy succeeded. The zip stays in <folder>, where the send finds it.
inbox="${FTP_INBOX:-data/ftp_inbox}"
mkdir -p "$inbox" && cp "$2/$1" "$inbox/$1" && echo "226 Transfer complete"
