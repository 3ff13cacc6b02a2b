stand-in media: h1 360p segment 0
