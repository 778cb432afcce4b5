/*
 * Serializes any object or list to JSON, writes it into a new temporary file and returns that
 * file. The Jackson mapper is set up once in the constructor, with mix-ins for the migration
 * activity types, and it leaves out null fields. The migration listener uploads the file this
 * produces. Both overloads run the same steps, and any failure is logged and signalled by a null
 * result.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionDetail;
import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionType;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.ActionDetailMixing;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.ActionTypeMixing;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.MigrationActivityMixin;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.MigrationActorMixin;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("fileJsonPresenter")
public class FileJsonPresenter implements Presenter<File> {
    private static final Logger log = LoggerFactory.getLogger(FileJsonPresenter.class);
    /**
     * Configured only in the constructor and then reused by both overloads; a Jackson ObjectMapper
     * can be shared for writing once it is configured.
     */
    private final ObjectMapper mapper;

    public FileJsonPresenter() {
        this.mapper = new ObjectMapper();
        this.mapper.addMixIn(Actor.class, MigrationActorMixin.class);
        this.mapper.addMixIn(Activity.class, MigrationActivityMixin.class);
        this.mapper.addMixIn(Target.class, MigrationTargetMixin.class);
        this.mapper.addMixIn(ActionDetail.Type.class, ActionDetailMixing.class);
        this.mapper.addMixIn(ActionType.Type.class, ActionTypeMixing.class);
        // Fields whose value is null are left out of the output rather than written as null.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    @Override
    public <U> File present(List<U> elements) {
        File result;
        try {
            // The suffix has no dot, so the name has the form migration<random digits>activities.
            // The file is not deleted here; whoever receives it owns it.
            result = File.createTempFile("migration", "activities");
            try (OutputStream file = new FileOutputStream(result)) {
                mapper.writeValue(file, elements);
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", elements, e);
            result = null;
        }
        return result;
    }

    @Override
    public <U> File present(U elements) {
        File result;
        try {
            result = File.createTempFile("migration", "activities");
            try (OutputStream file = new FileOutputStream(result)) {
                mapper.writeValue(file, elements);
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", elements, e);
            result = null;
        }
        return result;
    }


}
