/*
 * Tests the Jackson-based AMQP remoting end to end against a RabbitMQ broker on localhost. One
 * Example, shared by every test, is started once and keeps the exporter listening on the greeting
 * queue. A proxy client, built from a template routed to that queue, sends calls through the
 * broker. The tests check that arguments and generic List results survive the round trip, that a
 * service exception is rethrown at the caller, that malformed requests get error replies, and that
 * a proxy fails when no reply comes.
 */
package cn.com.zalletia.common.jackson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.zalletia.example.Example;
import cn.com.zalletia.example.Example.Greeting;
import cn.com.zalletia.example.Example.GreetingService;
import cn.com.zalletia.example.Example.Person;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.remoting.RemoteProxyFailureException;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

class AmqpJacksonRemotingTest {

    private static Example example;
    private static GreetingService client;

    @BeforeAll
    static void start() throws Exception {
        example = new Example("localhost");
        // The client's template routes to QUEUE, the same queue the exporter's container consumes,
        // so proxy calls reach GreetingServiceImpl.
        client = Example.client(example.template(Example.QUEUE));
    }

    @AfterAll
    static void stop() {
        example.close();
    }

    @Test
    void roundTripConvertsArgumentsAndGenericResult() {
        List<Greeting> greetings = client.greet(new Person("Ann"), 2);
        assertEquals(2, greetings.size());
        // Checks the element's runtime type, so a List<Greeting> result is shown to arrive as
        // Greeting objects.
        Greeting greeting = assertInstanceOf(Greeting.class, greetings.get(1));
        assertEquals("200", greeting.code);
        assertEquals("Hello, Ann #2", greeting.text);
        assertEquals("Hello, Bob #1", client.greetAll(Arrays.asList(new Person("Bob"))).get(0).text);

        // An empty name takes the ILLEGAL_PARAM branch, so the reply carries that code and its
        // message formatted with "name".
        greeting = client.greet(new Person(""), 1).get(0);
        assertEquals("-101", greeting.code);
        assertEquals("illegal parameter, param is name", greeting.message);
    }

    @Test
    void serviceExceptionIsThrownAgainAtTheCaller() {
        // times 0 fails the service's times < 1 guard, and the same exception type and message
        // must reach the caller.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> client.greet(new Person("Ann"), 0));
        assertEquals("times must be at least 1, was 0", e.getMessage());
    }

    @Test
    void exporterRejectsOrAnswersBadRequests() {
        // Calls onMessage directly, bypassing the broker, with an empty body and blank properties,
        // and expects a reject without requeue.
        assertThrows(AmqpRejectAndDontRequeueException.class,
                () -> example.exporter.onMessage(new Message(new byte[0], new MessageProperties())));

        RabbitTemplate template = example.template(Example.QUEUE);
        // A plain String body is not a RemoteInvocation and is expected to get an error result as
        // its reply.
        assertErrorReply(template.convertSendAndReceive("not an invocation"),
                "The message does not contain a RemoteInvocation payload");
        // Declares a Person parameter but passes a String, so argument conversion on the service
        // side fails.
        RemoteInvocation invocation = new RemoteInvocation("greet", new Class<?>[] {Person.class, int.class},
                new Object[] {"not json", 1});
        assertErrorReply(template.convertSendAndReceive(invocation),
                "The message converter to method parasmeters faild");
    }

    private static void assertErrorReply(Object reply, String message) {
        // Error replies arrive as a RemoteInvocationResult whose exception must be an
        // IllegalArgumentException with exactly this message.
        Throwable exception = assertInstanceOf(RemoteInvocationResult.class, reply).getException();
        assertInstanceOf(IllegalArgumentException.class, exception);
        assertEquals(message, exception.getMessage());
    }

    @Test
    void proxyFailsWhenNoReplyArrives() throws Exception {
        // Nothing consumes this routing key, so no reply ever comes, and the 300 ms timeout keeps
        // the wait short.
        RabbitTemplate template = example.template("zalletia.example.nobody");
        template.setReplyTimeout(300);
        GreetingService unanswered = Example.client(template);
        assertThrows(RemoteProxyFailureException.class, () -> unanswered.greet(new Person("Ann"), 1));
    }
}
