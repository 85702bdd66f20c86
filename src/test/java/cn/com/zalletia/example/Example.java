/*
 * Runs a small greeting service over RabbitMQ. The constructor declares an auto-delete queue and
 * sets up the Jackson exporter around GreetingServiceImpl. It then makes that exporter the
 * listener of a started container. client() builds a proxy whose calls go out through a
 * RabbitTemplate and are answered by that exporter. One CachingConnectionFactory backs the
 * container, the exporter's reply template and every template from template(). main sends one
 * greet call per command-line argument and prints each result.
 */
package cn.com.zalletia.example;

import cn.com.zalletia.common.jackson.AmqpInvokerServiceExporterJackson;
import cn.com.zalletia.common.jackson.AmqpProxyFactoryBeanJackson;
import cn.com.zalletia.common.response.CommonResultCode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.util.StringUtils;

/**
 * 示例: 服务端以AmqpInvokerServiceExporterJackson监听队列, 客户端经AmqpProxyFactoryBeanJackson代理调用
 * 每个命令行参数调用一次并打印结果; -Drabbitmq.host 指定RabbitMQ主机
 */
public class Example {

    public static final String QUEUE = "zalletia.example.greeting";

    /**
     * The public field and no-arg constructor let Jackson build a Person from JSON.
     */
    public static class Person {
        public String name;

        public Person() {
        }

        public Person(String name) {
            this.name = name;
        }
    }

    /**
     * GreetingServiceImpl fills the code and message from a CommonResultCode, and toString formats
     * the line that main prints.
     */
    public static class Greeting {
        public String code;
        public String message;
        public String text;

        @Override
        public String toString() {
            return code + " " + message + ": " + text;
        }
    }

    public interface GreetingService {
        List<Greeting> greet(Person person, int times);

        List<Greeting> greetAll(List<Person> people);
    }

    public static class GreetingServiceImpl implements GreetingService {
        @Override
        public List<Greeting> greet(Person person, int times) {
            // Zero or negative times throws instead of returning an empty list. The test expects
            // this exception to reach the remote caller.
            if (times < 1) {
                throw new IllegalArgumentException("times must be at least 1, was " + times);
            }
            // StringUtils.hasText is false for a null, empty or whitespace-only name, and any of
            // these selects ILLEGAL_PARAM.
            CommonResultCode resultCode = !StringUtils.hasText(person.name) ? CommonResultCode.ILLEGAL_PARAM
                    : CommonResultCode.SUCCESS;
            List<Greeting> greetings = new ArrayList<>();
            // Numbering starts at 1: times = 2 for "Ann" gives "Hello, Ann #1" and "Hello, Ann
            // #2".
            for (int i = 1; i <= times; i++) {
                Greeting greeting = new Greeting();
                greeting.code = resultCode.code;
                // The code's message is used as a format string with "name" as its argument. For
                // ILLEGAL_PARAM, the test expects "illegal parameter, param is name".
                greeting.message = String.format(resultCode.message, "name");
                greeting.text = "Hello, " + person.name + " #" + i;
                greetings.add(greeting);
            }
            return greetings;
        }

        @Override
        public List<Greeting> greetAll(List<Person> people) {
            List<Greeting> greetings = new ArrayList<>();
            for (Person person : people) {
                // Each person adds exactly one greeting numbered #1, so the result has as many
                // entries as people.
                greetings.addAll(greet(person, 1));
            }
            return greetings;
        }
    }

    private final CachingConnectionFactory connectionFactory;
    /**
     * Public so tests can call onMessage on it directly, outside the container.
     */
    public final AmqpInvokerServiceExporterJackson exporter = new AmqpInvokerServiceExporterJackson();
    private final SimpleMessageListenerContainer container;

    public Example(String host) {
        connectionFactory = new CachingConnectionFactory(host);
        // Arguments are durable false, exclusive false and auto-delete true, so the broker removes
        // the queue once its last consumer goes.
        new RabbitAdmin(connectionFactory).declareQueue(new Queue(QUEUE, false, false, true));
        exporter.setServiceInterface(GreetingService.class);
        exporter.setService(new GreetingServiceImpl());
        // The exporter uses this template to send replies back to callers.
        exporter.setAmqpTemplate(new RabbitTemplate(connectionFactory));
        container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueueNames(QUEUE);
        container.setMessageListener(exporter);
        // Started only after the queue name and listener are set, so consumption begins with the
        // exporter in place.
        container.start();
    }

    /**
     * A fresh template is made on each call. With no exchange set, it sends to the default
     * exchange, so the routing key is taken as a queue name.
     */
    public RabbitTemplate template(String routingKey) {
        RabbitTemplate template = new RabbitTemplate(connectionFactory);
        template.setRoutingKey(routingKey);
        return template;
    }

    public static GreetingService client(RabbitTemplate template) throws Exception {
        AmqpProxyFactoryBeanJackson proxyFactory = new AmqpProxyFactoryBeanJackson();
        proxyFactory.setServiceInterface(GreetingService.class);
        proxyFactory.setAmqpTemplate(template);
        // Called by hand because no Spring context runs the initialising callback here, and it
        // comes before getObject.
        proxyFactory.afterPropertiesSet();
        return (GreetingService) proxyFactory.getObject();
    }

    public void close() {
        // The container is stopped before the factory is destroyed, so its consumers shut down
        // while their connections still exist.
        container.stop();
        connectionFactory.destroy();
    }

    public static void main(String[] args) throws Exception {
        // The broker host comes from the rabbitmq.host system property and falls back to
        // localhost.
        Example example = new Example(System.getProperty("rabbitmq.host", "localhost"));
        try {
            GreetingService service = client(example.template(QUEUE));
            for (String arg : args) {
                System.out.println(service.greet(new Person(arg), 1));
            }
        } finally {
            // In finally, so the container and connections are shut down even if a remote call
            // throws.
            example.close();
        }
    }
}
