#!/bin/sh
# Stand-in for the Unity build script of the base packs (Unity can't be had here): see build-extend.bat.
# Called as: build-base.bat "<data-path>" "<android|ios|win>"; the entries carry name and ver, the bundle is base/<name>.
exec "$(dirname "$0")/build-extend.bat" "$1" "$2" base
