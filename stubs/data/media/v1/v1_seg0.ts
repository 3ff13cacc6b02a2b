stand-in media: v1 hls segment 0
