#!/bin/sh
# Stand-in for the Tag&Wipe command (exe.TagWipeCMD), called with one .docx: reports the file and
# leaves it as it is.
echo "TagWipe stand-in: $1 left as it is"
