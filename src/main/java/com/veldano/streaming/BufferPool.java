package com.veldano.streaming;

import java.util.ArrayList;

/**
 * 
 * The BufferPool keeps a ring of buffers of one common size. They will be reused instead of allocating new ones every call.
 * 
 *
 */
class BufferPool {
	
	static int sizeOffset = 17;
	private static int poolIndex;
	private static ArrayList<byte[]> pool;
	private static final int POOL_SIZE = 40;
	
	static byte[] acquireBuffer(int encodedSize){
		
		
		// Only requests of exactly sizeOffset + 2000 bytes (2017 with the default 17) come from
		// the ring; any other size gets a fresh array that is never pooled.
		if(encodedSize != BufferPool.sizeOffset + 2000) {
			return new byte[encodedSize];
		}
		
		byte[] result;
		
		if(pool == null) {
			pool = new ArrayList<byte[]>(BufferPool.POOL_SIZE);
			for(int i = 0; i < BufferPool.POOL_SIZE; i++) {
				pool.add(null);
			}
		}
		
		// The index advances before the read, so the first call uses slot 1, and slot 0 is reached
		// only after wrapping at 40.
		BufferPool.poolIndex++;
		
		if(BufferPool.poolIndex >= BufferPool.POOL_SIZE) {
			BufferPool.poolIndex = 0;
		}
		
		result = pool.get(BufferPool.poolIndex);
		
		if(result == null) {
			result = new byte[encodedSize];
			pool.remove(BufferPool.poolIndex);
			pool.add(BufferPool.poolIndex, result);
		}
		
		return result;
	}

	
}
