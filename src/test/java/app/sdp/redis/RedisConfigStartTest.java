/*
 * Starts the whole application with command-line properties to check how the Redis template beans
 * are built. A malformed cluster node list must fail bean creation, and pool settings must differ
 * between standalone and cluster mode. Each run closes its context before the next starts.
 */
package app.sdp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

import app.sdp.SdpApplication;

class RedisConfigStartTest
{
    /**
     * Written as a command-line argument so it can be passed straight to SpringApplication.run.
     */
    private static final String NODES = "--spring.redis.cluster.nodes=" + ClusterTest.NODES;

    @Test
    void nodeEntryWithoutColonFailsEachTemplateWithItsCause()
    {
        // "localhost" has no port part; eager startup fails on customStringTemplate first,
        // wrapping the error in the frame's message, with ArrayIndexOutOfBoundsException as the
        // root cause.
        BeanCreationException e = assertThrows(BeanCreationException.class,
                () -> SpringApplication.run(SdpApplication.class, "--spring.redis.cluster.nodes=localhost"));
        assertEquals("customStringTemplate", e.getBeanName());
        assertTrue(e.getMessage().contains("SDPFrame初始化Jedis失败"));
        assertInstanceOf(ArrayIndexOutOfBoundsException.class, NestedExceptionUtils.getRootCause(e));
        // Built on its own, the other template fails the same way.
        try (ConfigurableApplicationContext context = SpringApplication.run(SdpApplication.class,
                "--spring.redis.cluster.nodes=localhost", "--spring.main.lazy-initialization=true"))
        {
            // Lazy initialization lets the context start without building either template, so
            // asking for customRedisTemplate builds it alone and shows its own failure.
            e = assertThrows(BeanCreationException.class, () -> context.getBean("customRedisTemplate"));
            assertTrue(e.getMessage().contains("SDPFrame初始化Jedis失败"));
            assertInstanceOf(ArrayIndexOutOfBoundsException.class, NestedExceptionUtils.getRootCause(e));
        }
    }

    @Test
    void poolRules()
    {
        // In standalone mode, testOnBorrow=false is overridden to true, and max total and max wait
        // stay at the pool defaults.
        GenericObjectPoolConfig standalone = pool("--jedis.pool.testOnBorrow=false");
        assertEquals(GenericObjectPoolConfig.DEFAULT_MAX_TOTAL, standalone.getMaxTotal());
        assertTrue(standalone.getTestOnBorrow());
        assertEquals(GenericObjectPoolConfig.DEFAULT_MAX_WAIT, standalone.getMaxWaitDuration());
        // An explicit maxTotal is still honoured in standalone mode.
        assertEquals(20, pool("--jedis.pool.maxTotal=20").getMaxTotal());

        // In cluster mode, testOnBorrow stays false as given.
        GenericObjectPoolConfig cluster = pool(NODES, "--jedis.pool.testOnBorrow=false");
        assertEquals(GenericObjectPoolConfig.DEFAULT_MAX_TOTAL, cluster.getMaxTotal());
        assertFalse(cluster.getTestOnBorrow());
        assertEquals(20, pool(NODES, "--jedis.pool.maxTotal=20").getMaxTotal());
    }

    /**
     * Reads the pool config from customRedisTemplate's Jedis factory. The returned object is used
     * after the context has closed.
     */
    private GenericObjectPoolConfig pool(String... args)
    {
        try (ConfigurableApplicationContext context = SpringApplication.run(SdpApplication.class, args))
        {
            RedisTemplate template = context.getBean("customRedisTemplate", RedisTemplate.class);
            return ((JedisConnectionFactory) template.getConnectionFactory()).getPoolConfig();
        }
    }
}
