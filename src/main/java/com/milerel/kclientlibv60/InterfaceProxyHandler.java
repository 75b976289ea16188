/*
 * Forwards calls made on a dynamic proxy to a target object by finding a public method of the same
 * name and invoking it with the same arguments, so the target does not have to implement the
 * proxied interface.
 */
package com.milerel.kclientlibv60;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class InterfaceProxyHandler implements InvocationHandler
{
  private String  interfaceName;

  private Object  target;

  InterfaceProxyHandler(String interfaceName, Object target)
  {
    this.interfaceName = interfaceName;
    this.target = target;
  }

  @Override
  public Object invoke(Object object, Method method, Object[] args) throws Throwable
  {
    Method[]          methods;

    try
    {
      // get the list of methods for our implementation

      methods = target.getClass().getMethods();

      // Only names are compared, so the first public method with a matching name is used whatever
      // its parameter types.
      for (int i = 0; i < methods.length; ++i)
      {
        if (methods[i].getName().equals(method.getName()))
        {
          return(methods[i].invoke(target, args));
        }
      }
    }
    catch (Exception e)
    {
      // Any reflection failure, including an exception thrown by the target method, is rethrown as
      // a RuntimeException that carries only the message.
      throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
    }


    // error if method not found

    throw new Exception("Unexpected method invocation in Interface Proxy!\r\n" + method.getName() + " was not found in " + interfaceName);
  }
}
