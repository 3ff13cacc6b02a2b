stand-in media: h1 720p segment 2
