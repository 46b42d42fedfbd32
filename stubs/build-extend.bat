#!/bin/sh
# Stand-in for the Unity build script of the extension packs (Unity can't be had here): it writes a
# placeholder pack for each entry of the data file, where the service looks for the built packs.
# Called as: build-extend.bat "<data-path>" "<android|ios|win>" [base]; the service passes the quotes on.
# The data file is {"data":[{"bundle":…,"version":…}…],"hotpath":…}, or with [base] {"data":[{"name":…,"ver":…}…],…}.
# Each pack: <hotpath>/<Android|iOS|Win>/<bundle, dots turned to slashes>/asset_pack<version>.bytes
exec python3 - "$@" <<'PY'
import json, os, sys
args = [a.strip('"') for a in sys.argv[1:]]
data = json.load(open(args[0], encoding="utf-8"))
platform = {"android": "Android", "ios": "iOS", "win": "Win"}[args[1]]
for entry in data["data"]:
    if args[2:] == ["base"]:
        bundle, version = "base/" + entry["name"], entry["ver"]
    else:
        bundle, version = entry["bundle"].replace(".", "/"), entry["version"]
    folder = os.path.join(data["hotpath"], platform, bundle)
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "asset_pack" + version + ".bytes"), "w") as pack:
        pack.write("%s pack of %s %s\n" % (platform, bundle, version))
    print("built", platform, bundle, version)
PY
