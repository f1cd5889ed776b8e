/*
 * Declares a Room database with a single event entity table at schema version 4, exposing its
 * event DAO.
 */
package com.calldorado.telmefen.sdk.database.event;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import app.storage.EventDao;
import app.storage.EventEntity;

@Database(entities = {EventEntity.class}, version = 4, exportSchema = false)
public abstract class EventsDBHolder extends RoomDatabase {
    public abstract EventDao eventDao();
}
