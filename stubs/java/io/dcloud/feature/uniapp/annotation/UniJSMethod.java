// Stand-in for the uni-app host SDK's io.dcloud.feature.uniapp.annotation.UniJSMethod (the host is not to be
// had): marks a module method the JS side may call; uiThread tells the host on which thread to call it.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
