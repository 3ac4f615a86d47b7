BrainHome sample DB 0002 (stand-in data)
