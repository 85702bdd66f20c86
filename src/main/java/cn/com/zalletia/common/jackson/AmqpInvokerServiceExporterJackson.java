/*
 * Serves remote method calls arriving over AMQP in which non-primitive arguments come as JSON
 * strings, and returns results as JSON strings. onMessage needs a reply-to address and turns the
 * message into a RemoteInvocation. It decodes each string argument against the method's declared
 * generic parameter type, invokes the service, serializes any non-null result value with the same
 * ObjectMapper and hands the result to send. It is the server-side counterpart of
 * AmqpProxyFactoryBeanJackson, which encodes the arguments this way and decodes the reply.
 */
package cn.com.zalletia.common.jackson;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Address;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.remoting.service.AmqpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.ClassUtils;

public class AmqpInvokerServiceExporterJackson extends AmqpInvokerServiceExporter {
    private static final Logger log = LoggerFactory.getLogger(AmqpInvokerServiceExporterJackson.class);

    private ObjectMapper objectMapper = new ObjectMapper();

    public void onMessage(Message message) {
        Address replyToAddress = message.getMessageProperties().getReplyToAddress();
        // Without a reply address no answer can be routed, so the message is rejected without
        // requeue rather than redelivered.
        if (replyToAddress == null) {
            throw new AmqpRejectAndDontRequeueException("No replyToAddress in inbound AMQP Message");
        }
        Object invocationRaw = getMessageConverter().fromMessage(message);
        RemoteInvocationResult remoteInvocationResult = null;
        if (invocationRaw != null && (invocationRaw instanceof RemoteInvocation)) {
            RemoteInvocation invocation = (RemoteInvocation) invocationRaw;
            try {
                // The lookup uses the service interface when one is set, else the service's
                // runtime class, and yields null when no method matches. Decoding then falls back
                // to the raw parameter class.
                Method method = ClassUtils.getMethodIfAvailable(getServiceInterface() != null ? getServiceInterface()
                        : getService().getClass(), invocation.getMethodName(), invocation.getParameterTypes());
                for (int i = 0; i < invocation.getParameterTypes().length; i++) {
                    Class<?> clazz = invocation.getParameterTypes()[i];
                    //基础数据类型不转换
                    if (!clazz.isPrimitive() && invocation.getArguments()[i] instanceof String) {
                        //按方法声明的泛型参数类型转换, 如List<Bean>
                        Type type = method != null ? method.getGenericParameterTypes()[i] : clazz;
                        // A List<Bean> parameter sent as a JSON array is read as List<Bean> when
                        // the method was found, but only as a raw List otherwise. String
                        // parameters are decoded here too, matching the client that wraps them in
                        // JSON quotes.
                        invocation.getArguments()[i] = objectMapper.readValue((String) invocation.getArguments()[i],
                                objectMapper.getTypeFactory().constructType(type));
                    }
                }
                remoteInvocationResult = invokeAndCreateResult(invocation, getService());
            } catch (IOException e) {
                // On a decoding failure the service is never called, and the caller receives this
                // exception when it recreates the result.
                remoteInvocationResult =
                        new RemoteInvocationResult(new IllegalArgumentException(
                                "The message converter to method parasmeters faild"));
                log.error("The message converter to method parasmeters faild !messge{}, stackTrace{}", e.getMessage(),
                        e.getStackTrace());
            }
        } else {
            // This also covers a null payload.
            remoteInvocationResult =
                    new RemoteInvocationResult(new IllegalArgumentException(
                            "The message does not contain a RemoteInvocation payload"));
        }
        // Only a non-null value is serialized. Null values and exception results are sent
        // unchanged.
        if (remoteInvocationResult.getValue() != null) {
            try {
                String json = objectMapper.writeValueAsString(remoteInvocationResult.getValue());
                remoteInvocationResult.setValue(json);
            } catch (JsonProcessingException e) {
                // A serialization failure discards the service's value and replaces the whole
                // result.
                remoteInvocationResult =
                        new RemoteInvocationResult(new IllegalArgumentException(
                                "The message converter to method result faild"));
                log.error("The message converter to method result faild !messge{}, stackTrace{}", e.getMessage(),
                        e.getStackTrace());
            }
        }
        // A reply is sent on every path that gets past the reply-address check, including error
        // results.
        send(remoteInvocationResult, replyToAddress);
    }

    private void send(Object object, Address replyToAddress) {
        // Fresh MessageProperties are used, so no header from the inbound message is carried over
        // to the reply.
        Message message = getMessageConverter().toMessage(object, new MessageProperties());
        getAmqpTemplate().send(replyToAddress.getExchangeName(), replyToAddress.getRoutingKey(), message);
    }
}
