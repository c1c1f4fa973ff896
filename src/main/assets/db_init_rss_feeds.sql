// id;;name;;url  (lines starting with // are comments; row 0 is the "all articles" entry of the feed drawer)
0;;All articles;;
