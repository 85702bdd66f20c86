/*
 * Builds a client proxy whose calls send a RemoteInvocation over AMQP, with each non-primitive
 * argument replaced by its JSON string, and then wait for the reply. The reply must be a
 * RemoteInvocationResult. Its value is recreated, which raises any exception the server returned,
 * and a non-null value is parsed from JSON into the invoked method's generic return type.
 */
package cn.com.zalletia.common.jackson;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.amqp.remoting.client.AmqpProxyFactoryBean;
import org.springframework.remoting.RemoteProxyFailureException;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * 修改AmqpProxyFactoryBean
 * 非基础类型参数及返回值以json格式传输
 */
public class AmqpProxyFactoryBeanJackson extends AmqpProxyFactoryBean {

    private ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        RemoteInvocation remoteInvocation = getRemoteInvocationFactory().createRemoteInvocation(invocation);
        for (int i = 0; i < remoteInvocation.getParameterTypes().length; i++) {
            Class<?> clazz = remoteInvocation.getParameterTypes()[i];
            //基础数据类型不转换
            if (!clazz.isPrimitive()) {
                // A String argument "a" becomes "\"a\"", and a null argument becomes the text
                // null, which the server reads back as null.
                String str = objectMapper.writeValueAsString(remoteInvocation.getArguments()[i]);
                remoteInvocation.getArguments()[i] = str;
            }
        }
        Object rawResult;
        // Without a routing key, the template's own default routing is used.
        if (getRoutingKey() == null) {
            rawResult = getAmqpTemplate().convertSendAndReceive(remoteInvocation);
        } else {
            rawResult = getAmqpTemplate().convertSendAndReceive(getRoutingKey(), remoteInvocation);
        }
        // A null reply means the template gave up waiting.
        if (rawResult == null) {
            throw new RemoteProxyFailureException("No reply received - perhaps a timeout in the template?", null);
        }
        if (!(rawResult instanceof RemoteInvocationResult)) {
            throw new RemoteProxyFailureException("Expected a result of type " + RemoteInvocationResult.class
                    .getCanonicalName() + " but found " + rawResult.getClass().getCanonicalName(), null);
        }
        RemoteInvocationResult result = (RemoteInvocationResult) rawResult;
        // recreate throws the exception carried by the result, so server-side failures surface to
        // the caller here.
        Object rs = result.recreate();
        if (rs != null) {
            Method method = invocation.getMethod();
            Type resultType = method.getGenericReturnType();
            JavaType type = objectMapper.getTypeFactory().constructType(resultType);
            // The cast relies on the exporter having turned every non-null value into a JSON
            // string.
            return objectMapper.readValue((String) rs, type);
        }
        return rs;
    }
}
