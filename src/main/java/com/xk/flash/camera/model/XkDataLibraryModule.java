/*
 * Realm library module that covers only DBXkResult and DBXkResultItem.
 */
package com.xk.flash.camera.model;

import io.realm.annotations.RealmModule;

@RealmModule(library = true,classes = {DBXkResult.class, DBXkResultItem.class})
public class XkDataLibraryModule {

}
