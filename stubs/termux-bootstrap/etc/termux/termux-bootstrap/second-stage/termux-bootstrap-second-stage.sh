# Stand-in for the Termux bootstrap's second stage: records that it ran inside the rootfs.
PATH=$PATH:/usr/bin:/bin
mkdir -p data/data/com.termux/files/usr/var/lib
date > data/data/com.termux/files/usr/var/lib/second-stage.done
echo "second stage stand-in: done"
