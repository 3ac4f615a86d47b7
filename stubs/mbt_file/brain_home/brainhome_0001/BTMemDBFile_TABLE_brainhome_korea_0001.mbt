BrainHome sample DB 0001 (stand-in data)
