package com.quaritix.sogo.user_readhistory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class GetReadHistory {
	private RedisClient client;
	private final int HISTORY_NUM = 100;  //实际最大记录数
	/**
	 * 24*60*60*30 = 2,592,000 seconds, which is 30 days.
	 */
	private static final int REDIS_EXPIRE_TIME = 24 * 60 * 60 * 30;
	
	public GetReadHistory() {
		//客户端初始化，连接池
		client = new RedisClient("redis.service.example", 10042, "REDIS_PASSWORD");
	}
	
	/**
@param:  String mid 用户id  
 @return: List<String> 历史阅读id列表
 功能: 获取某个用户历史阅读列表
	 */
	public List<String> getReadHistory(String mid) {
		List<String> contents = new ArrayList<String>();
		List<byte[]> bytes = client.lrange(mid.getBytes(), 0, HISTORY_NUM - 1);
		for (byte[] data : bytes) {
			String str = null;
			try {
				// GBK matches the encoding setReadHistory writes ids with; any other charset would
				// garble non-ASCII ids.
				str = new String(data, "GBK");
				contents.add(str);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return contents;
	}
	
	/**
@param:  String mid 用户id ,long start 开始序号,long end 结束序号 
 @return: List<String> 历史阅读id列表
 功能: 获取用户某个一段的历史阅读记录
	 */
	public List<String> getReadHistory(String mid,long start,long end) {
		List<String> contents = new ArrayList<String>();
		// start and end are inclusive Redis indices; negative values count from the tail, e.g. -1
		// is the last entry.
		List<byte[]> bytes = client.lrange(mid.getBytes(), start, end);
		for (byte[] data : bytes) {
			String str = null;
			try {
				str = new String(data, "GBK");
				contents.add(str);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		return contents;
	}
	
	/**
@param:  String mid 用户id ,String id 新阅读id
 @return: long, lpush 之后列表的长度
 功能: 更新历史记录列表
	 */
	public long setReadHistory(String mid, String id) {
		long size = 0;
		try {
			 // LPUSH puts the new id at index 0, so reads return the newest first. Returns 0 if
			 // encoding fails.
			 size = client.lpush(mid.getBytes(), id.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return size;
	}
	
	/**
@param:  String mid 用户id, int newLen 需要裁剪到的大小 
 @return: void, 
 功能: ltrim 一段阅读历史 
	 */
	public void trimReadHistory(String mid, int newLen) {
			while (newLen > HISTORY_NUM) {
				// Keeps indices 0 to HISTORY_NUM-1, the 100 newest entries.
				client.ltrim(mid.getBytes(), 0, HISTORY_NUM - 1);
				newLen--;
			}
	}

	/**
@param:  String mid 用户id 
 @return: void, 
 功能: 重置用户的阅读历史过期时间 
	 */
	public void expireReadHistory(String mid) {
		// Each call restarts the TTL, so a history lives 30 days past its last refresh.
		client.expire(mid.getBytes(), REDIS_EXPIRE_TIME);
	}
}
