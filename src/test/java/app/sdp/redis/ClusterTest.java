/*
 * Checks, against a three-node Redis cluster on local ports 7001 to 7003, that both templates
 * store and read back values, and that the three test keys are owned by different nodes. Keys for
 * the object template are wrapped in braces, so Redis hashes only the braced part and places each
 * one in the same slot as its plain key.
 */
package app.sdp.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisClusterConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(properties = {"spring.redis.cluster.nodes=" + ClusterTest.NODES, "spring.redis.cluster.max-redirects=5"})
class ClusterTest
{
    // Also reused by RedisConfigStartTest as its cluster argument.
    static final String NODES = "localhost:7001,localhost:7002,localhost:7003";

    @Autowired
    private StringRedisTemplate customStringTemplate;

    @Autowired
    private RedisTemplate customRedisTemplate;

    @Test
    void bothTemplatesWriteAndReadOnEveryNode()
    {
        Set<Integer> ports = new HashSet<>();
        // Taken from the string template's factory only to ask which node owns each key;
        // try-with-resources closes it.
        try (RedisClusterConnection connection = customStringTemplate.getConnectionFactory().getClusterConnection())
        {
            // The slots of a, b and c lie on three different masters.
            for (String key : List.of("a", "b", "c"))
            {
                customStringTemplate.opsForValue().set(key, "string " + key);
                // "{a}:object" hashes like "a", so this write goes to the same master as the
                // string write above.
                customRedisTemplate.opsForValue().set("{" + key + "}:object", List.of(key));
                assertEquals("string " + key, customStringTemplate.opsForValue().get(key));
                assertEquals(List.of(key), customRedisTemplate.opsForValue().get("{" + key + "}:object"));
                ports.add(connection.clusterGetNodeForKey(key.getBytes()).getPort());
            }
        }
        // Three distinct ports show that both templates were exercised on every node.
        assertEquals(3, ports.size());
    }
}
