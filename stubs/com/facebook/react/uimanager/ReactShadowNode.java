// Stand-in for React Native's ReactShadowNode: a view's layout node (no layout is done here).
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
}
