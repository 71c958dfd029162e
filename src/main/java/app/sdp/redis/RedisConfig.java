/*
 * Builds two Redis templates, a string template and a generic one, each with its own Jedis
 * connection factory, only when sdp.frame.redis-open is "true". Each bean method calls
 * getRedisTemplate, which asks connectionFactory for a new factory, initializes the template and
 * installs string serializers for keys and hash keys. connectionFactory builds a pooled standalone
 * setup when no cluster node list is configured, and a cluster setup parsed from "host:port"
 * entries otherwise. Every factory it creates is recorded in a shared list so destroy can close
 * them all at context shutdown.
 */
package app.sdp.redis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Spring Redis 配置类
 */
@Configuration
@ConditionalOnMissingClass
@ConditionalOnProperty(name = "sdp.frame.redis-open", havingValue = "true")
public class RedisConfig
{
    /**
     * A null value here selects the standalone branch in connectionFactory; any non-null value
     * selects the cluster branch, which parses it as a comma-separated list of host:port entries.
     */
    @Value("${spring.redis.cluster.nodes:#{null}}")
    private String nodes;

    /**
     * Read only by the cluster branch, through jedisClusterConfig.
     */
    @Value("${spring.redis.cluster.max-redirects:3}")
    private Integer maxRedirects;

    @Value("${spring.redis.host:#{null}}")
    private String hostName;

    /**
     * Defaults to 0 when spring.redis.port is absent, and that value is passed as-is to the
     * standalone configuration.
     */
    @Value("${spring.redis.port:0}")
    private int port = 0;

    @Value("${spring.redis.password:#{null}}")
    private String password;



    @Value("${jedis.pool.maxIdle:100}")
    private int maxIdle = 100;
    @Value("${jedis.pool.minIdle:10}")
    private int minIdle = 10;

    /**
     * A value of 0 means the pool's own default is kept, because both pool builders skip
     * setMaxTotal in that case.
     */
    @Value("${jedis.pool.maxTotal:0}")
    private int maxTotal = 0;

    /**
     * Database index used only by the standalone branch; the cluster configuration never receives
     * it.
     */
    @Value("${spring.redis.database:0}")
    private int index = 0;

    @Value("${jedis.pool.maxWaitMillis:0}")
    private long maxWaitMillis = 0;

    /**
     * Used only by poolConfig, so it affects only cluster mode; the standalone pool always tests
     * on borrow.
     */
    @Value("${jedis.pool.testOnBorrow:#{true}}")
    private boolean testOnBorrow = true;

    @Value("${jedis.pool.testOnReturn:#{true}}")
    private boolean testOnReturn = true;

    @Value("${sdp.frame.redis-open:#{false}}")
    private boolean redisOpen = false;

    private static final Log logger = LogFactory.getLog(RedisConfig.class);

    /**
     * Holds one factory per template built, which is two when both beans are created, so that
     * destroy can release every pool.
     */
    private final List<JedisConnectionFactory> factories = new ArrayList<>();

    /**
     * 初始化自定义操作模板类
     * @return
     */
    @Bean(name = "customStringTemplate")
    @ConditionalOnProperty(name = "sdp.frame.redis-open", havingValue = "true")
    public StringRedisTemplate stringRedisTemplate()
    {

        StringRedisTemplate template = new StringRedisTemplate();
        try
        {
            // The returned instance is the same template object, so the return value is not needed
            // here.
            getRedisTemplate(template);
            logger.info("SDPFrame initialization Jedis successful");
        }
        catch (Exception e)
        {
            // Any failure while building the factory, such as a malformed cluster node entry, is
            // rethrown here and stops creation of this bean.
            throw new IllegalArgumentException("SDPFrame初始化Jedis失败", e);
        }

        return  template;

    }

    /**
     * 初始化自定义操作模板类
     * @return
     */
    @Bean(name = "customRedisTemplate")
    @ConditionalOnProperty(name = "sdp.frame.redis-open", havingValue = "true")
    public RedisTemplate redisTemplate()
    {
        RedisTemplate template = new RedisTemplate();
        try
        {
            template = getRedisTemplate(template);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("SDPFrame初始化Jedis失败", e);
        }

        return  template;
    }

    private RedisTemplate getRedisTemplate(RedisTemplate template) throws Exception
    {
        // Each call creates a new factory, so the two templates never share a connection pool.
        template.setConnectionFactory(connectionFactory());

        StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
        template.afterPropertiesSet();
        template.setKeySerializer(stringRedisSerializer);
        template.setHashKeySerializer(stringRedisSerializer);
        return template;
    }

    private RedisConnectionFactory connectionFactory()
    {
        RedisConnectionFactory factory = null;
        if(nodes == null)
        {
            // The standalone pool validates connections on borrow, on return and while idle, and
            // its eviction runs every 60 seconds, checking up to 10 idle connections per run.
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxIdle(maxIdle);
            // 0 表示未配置，保留连接池默认值
            if (maxTotal != 0)
            {
                poolConfig.setMaxTotal(maxTotal);
            }
            poolConfig.setMinIdle(minIdle);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            poolConfig.setTestWhileIdle(true);
            poolConfig.setNumTestsPerEvictionRun(10);
            poolConfig.setTimeBetweenEvictionRunsMillis(60000);
            if (maxWaitMillis != 0)
            {
                poolConfig.setMaxWaitMillis(maxWaitMillis);
            }

            RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
            redisStandaloneConfiguration.setHostName(hostName);
            redisStandaloneConfiguration.setPort(port);
            redisStandaloneConfiguration.setDatabase(index);
            // RedisPassword.of turns a null password into "no password", so an unset
            // spring.redis.password leaves authentication off.
            redisStandaloneConfiguration.setPassword(RedisPassword.of(password));


            JedisClientConfiguration jedisClientConfiguration = JedisClientConfiguration.builder()
                    .usePooling().poolConfig(poolConfig).build();
            factory = new JedisConnectionFactory(redisStandaloneConfiguration, jedisClientConfiguration);
            ((JedisConnectionFactory) factory).afterPropertiesSet();
        }
        else
        {
            factory = redisConnectionFactory(poolConfig(),jedisClusterConfig());
        }
        // The cast holds in both branches, because each one produces a JedisConnectionFactory.
        factories.add((JedisConnectionFactory) factory);
        return factory;
    }

    /**
     * 关闭各模板的连接工厂及其连接池
     */
    @PreDestroy
    public void destroy()
    {
        // Calling destroy on each factory closes its pool or cluster connections.
        factories.forEach(JedisConnectionFactory::destroy);
    }

    /**
     * JedisPoolConfig 连接池 基于commons-pool2
     * @return
     */
    private JedisPoolConfig poolConfig()
    {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // A zero value here leaves the commons-pool2 default in place instead of setting a pool
        // that holds no idle connections.
        if (maxIdle != 0)
        {
            poolConfig.setMaxIdle(maxIdle);
        }
        if (maxTotal != 0)
        {
            poolConfig.setMaxTotal(maxTotal);
        }
        if (maxWaitMillis != 0)
        {
            poolConfig.setMaxWaitMillis(maxWaitMillis);
        }

        poolConfig.setTestOnBorrow(testOnBorrow);

        poolConfig.setTestOnReturn(testOnReturn);
        return poolConfig;
    }

    /**
     * 聚集多个Redis实例或Redis客户端
     *
     * @return RedisClusterConfiguration
     */
    private RedisClusterConfiguration jedisClusterConfig()
    {

        RedisClusterConfiguration config = new RedisClusterConfiguration();

        // For example, "hostA:7000,hostB:7001" yields two RedisNode entries, (hostA, 7000) and
        // (hostB, 7001). An entry without a colon throws ArrayIndexOutOfBoundsException, and a
        // non-numeric port throws NumberFormatException.
        String[] nodeEntries = nodes.split(",");
        List<RedisNode> nodeList = new ArrayList<>(nodeEntries.length);
        for (String nodeEntry : nodeEntries)
        {
            String[] hostAndPort = nodeEntry.split(":");
            nodeList.add(new RedisNode(hostAndPort[0], Integer.valueOf(hostAndPort[1])));
        }

        config.setClusterNodes(nodeList);
        config.setMaxRedirects(maxRedirects);
        // The same password is applied to the cluster as a whole, so every node must accept it.
        config.setPassword(RedisPassword.of(password));

        return config;
    }

    /**
     * 创建JedisConnectionFactory
     *
     * @return RedisConnectionFactory
     */
    private RedisConnectionFactory redisConnectionFactory(JedisPoolConfig poolConfig, RedisClusterConfiguration clusterConfig)
    {
        JedisConnectionFactory factory = new JedisConnectionFactory(clusterConfig, poolConfig);
        // The factory must be initialized before the template uses it, since it is not managed as
        // a bean.
        factory.afterPropertiesSet();
        return factory;
    }
}
