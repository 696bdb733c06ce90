/*
 * Upgrades an existing Realm database one schema version at a time, starting from the version
 * stored on disk. Each block matches exactly one version number, changes the schema or data
 * through the dynamic Realm API, and usually raises the local counter. Because the blocks are
 * checked in ascending order, one call can run several blocks in sequence: a database at version 4
 * passes through every block up to the one for version 14. Several steps remove all content
 * objects and set the AppStatus flag synchronization_done to false. Each `schema.get(...)!!`
 * throws if the named class is not in the schema.
 */
package com.melvarix.scriptureplus.commons

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.util.Date

class DbMigration: RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // A mutable copy lets each block hand off to the next block in the same call, so the
        // blocks must stay in ascending order or steps would be skipped.
        var version = oldVersion
        val schema = realm.schema

        if ( version == 4.toLong() ){

            // Adding a REQUIRED field to a class that already has objects gives those objects the
            // type's non-null default value rather than null.
            val verseSchema = schema.get("Verse")!!
            verseSchema.addField("heading_pre_heading", String::class.java, FieldAttribute.REQUIRED );
            version = version.inc();
        }
        if ( version == 5.toLong() ) {

            // realm.delete(className) removes every object of that class but keeps the class and
            // its fields in the schema.
            realm.delete("SearchChapter")
            realm.delete("SearchChapter")
            realm.delete("Ngram")
            realm.delete("Chapter")
            realm.delete("SubBook")
            realm.delete("BookVersion")
            realm.delete("Book")

            val appStatusSchema = schema.get("AppStatus")!!
            // transform runs the lambda once for each existing AppStatus object, so all of them
            // end up with synchronization_done = false.
            appStatusSchema.transform { it.setBoolean("synchronization_done", false) }
            version = version.inc();
        }
        if ( version == 6.toLong() ) {

            val userSchema = schema.get("User")!!

            userSchema.addField("last_name", String::class.java, FieldAttribute.REQUIRED);

            // Kotlin's Boolean::class.java and Int::class.java are the primitive classes, so
            // subscribed and type are non-nullable fields even without FieldAttribute.REQUIRED.
            schema.create("Subscription")
                    .addField("subscribed", Boolean::class.java)
                    .addField("type", Int::class.java);

            version = version.inc();
        }
        if ( version == 7.toLong() ) {

            val subscriptionSchema = schema.get("Subscription")!!

            subscriptionSchema.addField("language", String::class.java, FieldAttribute.REQUIRED);

            version = version.inc();
        }
        if ( version == 8.toLong() ) {

            realm.delete("SearchChapter")
            realm.delete("Ngram")
            realm.delete("Verse")
            realm.delete("Chapter")
            realm.delete("SubBook")
            realm.delete("BookVersion")
            realm.delete("Book")

            val appStatusSchema = schema.get("AppStatus")!!
            appStatusSchema.transform { it.setBoolean("synchronization_done", false) }
            version = version.inc();
        }
        if ( version == 9.toLong() ) {

            realm.delete("SearchChapter")
            realm.delete("Ngram")
            realm.delete("Verse")
            realm.delete("Chapter")
            realm.delete("SubBook")
            realm.delete("BookVersion")
            realm.delete("Book")

            val appStatusSchema = schema.get("AppStatus")!!
            appStatusSchema.transform { it.setBoolean("synchronization_done", false) }
            version = version.inc();
        }
        if ( version == 10.toLong() ) {

            // The new REQUIRED Int field starts at 0 on existing rows. The transform below then
            // sets build to 1 on every BookVersion that exists at this point.
            val bookVersionSchema = schema.get("BookVersion")!!
            bookVersionSchema.addField("build", Int::class.java, FieldAttribute.REQUIRED )

            val bookVersionSchemaForBuild = schema.get("BookVersion")!!
            bookVersionSchemaForBuild.transform { it.setInt("build", 1) }

            version = version.inc();
        }
        if ( version == 11.toLong() ) {

            // The fields are added before the rows are deleted, so the classes end up empty but
            // with the new schema.
            val subBookSchema = schema.get("SubBook")!!
            subBookSchema.addField("type", Int::class.java, FieldAttribute.REQUIRED )

            val chapterSchema = schema.get("Chapter")!!
            chapterSchema.addField("ds", String::class.java, FieldAttribute.REQUIRED )

            realm.delete("SearchChapter")
            realm.delete("Ngram")
            realm.delete("Verse")
            realm.delete("Chapter")
            realm.delete("SubBook")
            realm.delete("BookVersion")
            realm.delete("Book")

            val appStatusSchema = schema.get("AppStatus")!!
            appStatusSchema.transform { it.setBoolean("synchronization_done", false) }
            version = version.inc();
        }

        if ( version == 12.toLong() ) {

            schema.create("HomeContent")
                    .addField("lang", String::class.java, FieldAttribute.REQUIRED)
                    .addField("timestamp", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("username", String::class.java, FieldAttribute.REQUIRED)
                    .addField("data", String::class.java, FieldAttribute.REQUIRED)
            version = version.inc();
        }
        if ( version == 13.toLong() ) {

            // Bookmark stores the ids of the verse, book and sub-book as Int, but versionId as a
            // String.
            schema.create("Bookmark")
                    .addField("type", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("verseId", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("verseNumber", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("chapterNumber", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("chapterName", String::class.java, FieldAttribute.REQUIRED)
                    .addField("bookId", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("bookName", String::class.java, FieldAttribute.REQUIRED)
                    .addField("subBookId", Int::class.java, FieldAttribute.REQUIRED)
                    .addField("subBookName", String::class.java, FieldAttribute.REQUIRED)
                    .addField("versionId", String::class.java, FieldAttribute.REQUIRED)
                    .addField("versionName", String::class.java, FieldAttribute.REQUIRED)
                    .addField("lang", String::class.java, FieldAttribute.REQUIRED)
                    .addField("date", Date::class.java, FieldAttribute.REQUIRED)
            version = version.inc();
        }
        // Unlike the earlier reset steps, this one clears only SearchChapter and keeps Verse,
        // Chapter, Book and the other content classes.
        if ( version == 14.toLong() ) {

            realm.delete("SearchChapter")
            val appStatusSchema = schema.get("AppStatus")!!
            appStatusSchema.transform { it.setBoolean("synchronization_done", false) }
        }
    }
}
