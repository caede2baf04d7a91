MAIN="https://mirrors.aliyun.com/termux/termux-main"
