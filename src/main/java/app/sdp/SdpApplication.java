/*
 * Starts the Spring Boot application; the Redis tests also launch it directly with command-line
 * properties.
 */
package app.sdp;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 后端启动类
 */
@SpringBootApplication
public class SdpApplication
{
    public static void main(String[] args)
    {
        SpringApplication.run(SdpApplication.class, args);
    }
}
