/*
 * Lets JavaScript check and request the app's runtime permission through Plugin's own
 * checkPermissions and requestPermissions.
 */
package com.solmefen.pro;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "AppPermissions",
    permissions = @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class AppPermissionsPlugin extends Plugin {}
