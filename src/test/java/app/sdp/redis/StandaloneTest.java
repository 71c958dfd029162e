/*
 * Runs against a single Redis with database 1 selected. It checks that the string template writes
 * only into that database, and that the object template serializes values while keeping keys and
 * hash fields as plain strings.
 */
package app.sdp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;

@SpringBootTest(properties = "spring.redis.database=1")
class StandaloneTest
{
    @Autowired
    private StringRedisTemplate customStringTemplate;

    @Autowired
    private RedisTemplate customRedisTemplate;

    @Test
    void stringTemplateWritesIntoTheConfiguredDatabase()
    {
        customStringTemplate.opsForValue().set("sdp:string", "值");
        assertEquals("值", customStringTemplate.opsForValue().get("sdp:string"));
        // Bypasses the templates with a direct Jedis connection to read what was actually stored.
        try (Jedis jedis = new Jedis("localhost", 6380))
        {
            jedis.auth("sdp-secret");
            jedis.select(1);
            assertEquals("值", jedis.get("sdp:string"));
            // Database 0 must not hold the key, which proves the write followed
            // spring.redis.database rather than the default.
            jedis.select(0);
            assertFalse(jedis.exists("sdp:string"));
        }
    }

    @Test
    void redisTemplateKeepsKeysPlainAndValuesSerialized()
    {
        customRedisTemplate.opsForValue().set("sdp:object", 42L);
        customRedisTemplate.opsForHash().put("sdp:hash", "field", List.of("a", "b"));
        assertEquals(42L, customRedisTemplate.opsForValue().get("sdp:object"));
        assertEquals(List.of("a", "b"), customRedisTemplate.opsForHash().get("sdp:hash", "field"));
        // The string template finds keys and fields written by the object template, so those are
        // stored as plain strings and only the values are serialized.
        assertTrue(customStringTemplate.hasKey("sdp:object"));
        assertTrue(customStringTemplate.opsForHash().hasKey("sdp:hash", "field"));
    }
}
