/*
 * Runs GetReadHistory against a live Redis server under one fixed key, which is deleted after each
 * test. One test checks trimming to the newest 100 ids and a thirty-day expiry; the other checks
 * that repeated failing reads do not use up connections.
 */
package com.quaritix.sogo.user_readhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;

public class GetReadHistoryTest {
	private static final String MID = "test_read_history_mid";

	private Jedis redis() {
		Jedis jedis = new Jedis("redis.service.example", 10042);
		jedis.auth("REDIS_PASSWORD");
		return jedis;
	}

	@After
	public void removeHistory() {
		try (Jedis jedis = redis()) {
			jedis.del(MID);
		}
	}

	@Test
	public void keepsTheHundredNewestIdsForThirtyDays() {
		GetReadHistory history = new GetReadHistory();
		long len = 0;
		for (int i = 0; i < 102; i++) {
			// Each push returns the new list length, so after 102 pushes len is 102.
			len = history.setReadHistory(MID, "文章_" + i);
		}
		assertEquals(102, len);
		history.trimReadHistory(MID, (int) len);
		history.expireReadHistory(MID);

		List<String> ids = history.getReadHistory(MID);
		assertEquals(100, ids.size());
		// Newest first: ids 101 down to 2 remain, and the two oldest, 0 and 1, are trimmed.
		assertEquals("文章_101", ids.get(0));
		assertEquals("文章_2", ids.get(99));
		assertEquals(Arrays.asList("文章_100", "文章_99"), history.getReadHistory(MID, 1, 2));
		try (Jedis jedis = redis()) {
			// Allows 5 seconds of drift from 2592000.
			assertEquals(30 * 24 * 3600, jedis.ttl(MID), 5);
		}
	}

	/** More failed reads than the pool's 1000 connections: each must hand its connection back. */
	@Test(timeout = 30000)
	public void handsTheConnectionBackWhenACommandFails() {
		try (Jedis jedis = redis()) {
			// A plain string under the key makes every list read fail with WRONGTYPE.
			jedis.set(MID, "not a list");
		}
		GetReadHistory history = new GetReadHistory();
		for (int i = 0; i < 1001; i++) {
			try {
				history.getReadHistory(MID);
				fail("a string key read as a list");
			} catch (JedisDataException e) {
				// WRONGTYPE, as expected
			}
		}
	}
}
