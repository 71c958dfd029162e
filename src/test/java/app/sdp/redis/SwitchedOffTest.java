/*
 * Sets sdp.frame.redis-open to false and checks that neither template bean is registered, so the
 * Redis setup is skipped entirely.
 */
package app.sdp.redis;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(properties = "sdp.frame.redis-open=false")
class SwitchedOffTest
{
    @Autowired
    private ApplicationContext context;

    @Test
    void neitherTemplateExists()
    {
        // Checked by bean name, matching the names the other tests autowire.
        assertFalse(context.containsBean("customStringTemplate"));
        assertFalse(context.containsBean("customRedisTemplate"));
    }
}
